/*
 * Injects an OAuth2 bearer token, endpoint and optional extra headers into Axis 1.4 client calls,
 * passing them to HTTPHeaderAdderHandler through a per-thread map. injectEndpoint stores the
 * endpoint and registers that handler in the engine's global request flow. iniectTokenFirst and
 * iniectTokenOther then store the token, the stored endpoint and any extras in perThreadHeaders,
 * which the handler reads on each call made from the same thread. injectEndpoint must therefore
 * run before the token calls for the endpoint to be carried along. isUnauthorized recognises a
 * rejected token by the Axis fault string.
 */
package it.csi.wso2.apiman.oauth2.helper.extra.axis1;

import it.csi.wso2.apiman.oauth2.helper.WsProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.ConfigurationException;
import org.apache.axis.WSDDEngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.deployment.wsdd.WSDDDeployment;
import org.apache.axis.deployment.wsdd.WSDDGlobalConfiguration;
import org.apache.axis.deployment.wsdd.WSDDHandler;
import org.apache.axis.deployment.wsdd.WSDDRequestFlow;
import org.apache.log4j.Logger;

/**
 * apache axis 1.4
 */
public class Axis1Impl implements WsProvider {
    protected static Logger logger = Logger.getLogger("tokenRetry");
    private String endpoint;
    /**
     * Holds the config map for the current thread; each token call replaces the previous map, and
     * nothing here clears it.
     */
    public static final ThreadLocal perThreadHeaders = new ThreadLocal();
    private String xAuthorization;
    

    @Override
    public void iniectTokenFirst(Object port, String token, Map extra) {
        Map config = new HashMap();
        config.put("token", token);
        // Captures the endpoint as it is at this moment; if it is still null, the handler leaves
        // the transport URL unchanged.
        config.put("transport.url", endpoint);
        // Extras are stored only when non-empty, so the handler finds no "extra" key otherwise.
        if (extra!=null&&extra.size()>0){
            config.put("extra", extra);
        }
        perThreadHeaders.set(config);
    }

    @Override
    public void iniectTokenOther(Object port, String token, Map extra) {
        iniectTokenFirst(port, token, extra);
    }
    
    @Override
    public boolean isUnauthorized(Throwable ex) {
        boolean ret =false;
        if (ex instanceof AxisFault){
            AxisFault af = (AxisFault)ex;
            String s = af.getFaultString();
            // Only this exact fault string counts, so other faults and any throwable that is not
            // an AxisFault give false.
            if ("(401)Unauthorized".equals(s)){
                ret=true;
            }
        }
        return ret;
    }
    
    @Override
    public void injectEndpoint(Object port,String ep) {
        endpoint  = ep;
        try{
            this.wrap(port);
        }catch (Exception e) {
            logger.error("[Axis1Impl.injectEndpoint] eccezione "+e, e);
            throw new RuntimeException("eccezione "+e);
        }
    }
    
    /**
     * registra HTTPHeaderAdderHandler nel request flow globale del motore axis, se non gia' presente
     */
    private Object wrap(Object inport) throws ConfigurationException, ClassNotFoundException {
        // Precondition: port must be an Axis Stub whose engine uses a WSDD-based configuration, or
        // these casts fail with ClassCastException.
        Stub stub = (Stub)inport;
	Service ser = (Service)stub._getService();
	AxisEngine engine = ser.getEngine();
	WSDDEngineConfiguration wec = (WSDDEngineConfiguration)engine.getConfig();
	WSDDDeployment wsddDeploy = wec.getDeployment();
	WSDDGlobalConfiguration wsddGlobalConfig = wsddDeploy.getGlobalConfiguration();
	WSDDRequestFlow rf = wsddGlobalConfig.getRequestFlow();
        // Creates the global request flow when none exists, so the handler always has a flow to
        // join.
        if (rf==null) {
            rf = new WSDDRequestFlow();
            wsddGlobalConfig.setRequestFlow(rf);
        }
	Vector v = rf.getHandlers();
        boolean insert = true;
        if (v!=null){
            for (int i=0;i<v.size();i++) {
                WSDDHandler o = (WSDDHandler)v.get(i);
                // Matching on the resolved handler class keeps repeated injectEndpoint calls from
                // adding a second copy.
                if (o.getJavaClass()== HTTPHeaderAdderHandler.class) {
                    insert=false;
                }
            }
        }
	if (insert){
            WSDDHandler wdi = new WSDDHandler();
            wdi.setName("HTTPHeaderAdderHandler");
            // The java provider namespace plus the class name as local part lets Axis load
            // HTTPHeaderAdderHandler by name.
            wdi.setType(new QName("http://xml.apache.org/axis/wsdd/providers/java", HTTPHeaderAdderHandler.class.getName()));
            rf.addHandler(wdi);
        }
    return inport;
    }

    @Override
    public String getProviderId() {
        return "Axis1.4 WSprovider V2.2.0 built on 20180419";
    }
}

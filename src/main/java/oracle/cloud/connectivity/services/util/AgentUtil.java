package oracle.cloud.connectivity.services.util;

import com.oracle.ics.abstraction.api.common.ICSAbstractionException;
import com.oracle.ics.abstraction.api.flow.app.impl.ICSCredentialStore;
import com.oracle.ics.abstraction.api.util.ICSUtils;

import java.lang.module.ModuleDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.AgentDefinitionStatus;
import oracle.cloud.connectivity.AgentDefinitionType;
import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.AgentTransporterServiceType;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.ConnectivityServiceContextHolder;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.AgentDefinitionService;
import oracle.cloud.connectivity.services.AgentInstanceService;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.messaging.MessagingException;
import oracle.cloud.messaging.client.HttpResponseException;
import oracle.cloud.messaging.client.MessagingService;
import oracle.cloud.messaging.client.MessagingServiceCredentials;
import oracle.cloud.messaging.client.MessagingServiceFactory;
import oracle.cloud.messaging.client.MessagingServiceNamespace;
import oracle.cloud.messaging.common.Credentials;
import oracle.cloud.messaging.common.DestinationExistsException;
import oracle.cloud.messaging.common.DestinationNotFoundException;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.CloudAdapterErrorCode;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.ErrorDetail;

/**
 * Utility class for the Agent Service
 *
 */
public class AgentUtil {
    
    private static final String AQ_USER = "ICS_SOAINFRA";
    private static final String GSI_XML_FILE_DIR = "sdi/gsi";


    /**
     * Get the Oracle Messaging Cloud Service Uri
     * @return an Oracle Messaging Cloud Service Uri
     */
    public static String getOmcsUri() throws ConnectivityServiceException {

        // The holder may give back null, and getLogger then falls back to the class-named logger,
        // so this method works without a thread-bound context.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        try {
            // Any ICSAbstractionException from reading the configured URL is logged as SEVERE and
            // rethrown as ConnectivityServiceException, keeping its message and cause.
            return ICSUtils.readOmsUrl();
        } catch (ICSAbstractionException e) {
            logger.log(Level.SEVERE, "Unable to obtain OMCS Uri",e);
            throw new ConnectivityServiceException(e.getMessage(),e);
        }
    }

    /**
     * Get the Oracle Messaging Cloud Service credentials
     * @return a list holding the user name and the password
     */
    public static List getOmcsCredentials() throws ConnectivityServiceException{

        // Returns a two-element list with the user name at index 0 and the password at index 1.
        // createOmcsAgentArtifacts and deleteOmcsAgentArtifacts read the entries by those
        // positions, so the order of the two add calls must stay as it is.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);

        List<String> credentials = new ArrayList<String>();
        
        try {

            // The credential-store key comes from a fixed internal property, with null as the
            // default. readCSFData must load the entry for that key before getUserName and
            // getPassword are called, which is why the three store calls come in this order.
            String csfKey = ICSUtils.getICSPropertyV2("oracle.ics.internal.oms.csf.key", null);
            ICSCredentialStore store = new ICSCredentialStore();
            store.readCSFData(csfKey);
            credentials.add(store.getUserName());
            credentials.add(store.getPassword());
           
            return credentials;
        } catch (ICSAbstractionException e) {
            logger.log(Level.SEVERE, "Unable to obtain OMCS credentials",e);
            throw new ConnectivityServiceException(e.getMessage(),e);
        }
    }

    /**
     * Create Oracle Messaging Cloud Service topic/queue
     * @param omcsUri the Oracle Messaging Cloud Service Uri
     * @param credentials the Oracle Messaging Cloud Service credentials
     * @param agentDefinitionName the Agent Definition Name
     * @return whether the topic/queue was created sucessfully
     */
    public static boolean createOmcsAgentArtifacts(String omcsUri, List<String> credentials, String agentDefinitionName) throws ConnectivityServiceException{

        // Returns false without contacting the service when the group name is null or empty.
        // Otherwise it returns true once every destination exists, or it throws
        // ConnectivityServiceException.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        MessagingService ms = null;
        if(agentDefinitionName!=null && !agentDefinitionName.isEmpty()) {
            try {
                // A null or empty URI, or a null or empty credential list, means the configured
                // values are fetched here, so callers may pass nulls for both.
                if(omcsUri==null || omcsUri.isEmpty()) {
                   omcsUri = getOmcsUri();
                }
                if(credentials==null || credentials.isEmpty()) {
                   credentials = getOmcsCredentials();
                }
                MessagingServiceFactory factory = MessagingServiceFactory.getInstance();
                MessagingServiceNamespace ns = new MessagingServiceNamespace(omcsUri);
                // The list needs at least two String entries, the user at index 0 and the password
                // at index 1. A non-empty list with one entry throws IndexOutOfBoundsException,
                // which is not a MessagingException and so passes the catch below.
                Credentials creds = new MessagingServiceCredentials(credentials.get(0),credentials.get(1));
                ms = factory.getMessagingService(ns, creds);
                
                // Seven per-group names are built by suffixing the group name; for example, group
                // ABC gives ABC_CPI_COMMAND_CHANNEL. createDestination treats an existing queue as
                // success, so a repeat run for the same group succeeds. The shared monitoring
                // channel below has no prefix, so the first group creates it and later groups find
                // it already there.
                createDestination(ms, agentDefinitionName+"_CPI_SAAS_COMMAND_CHANNEL");
                createDestination(ms, agentDefinitionName+"_CPI_COMMAND_CHANNEL");
                createDestination(ms, agentDefinitionName+"_CPI_ACTIVATION_CHANNEL");
                createDestination(ms, agentDefinitionName+"_CPI_RUNTIME_CHANNEL");
                createDestination(ms, agentDefinitionName+"_CPI_RUNTIME_REQ_RES_CHANNEL");
                createDestination(ms, agentDefinitionName+"_CPI_G2C_RUNTIME_CHANNEL");
                createDestination(ms, agentDefinitionName+"_CPI_G2C_SYNC_REQ_RES_CHANNEL");
                // add CPI_MONITORING_CHANNEL
                createDestination(ms, "CPI_MONITORING_CHANNEL");
                
                // Reached only when all eight createDestination calls either created their queue
                // or found it already present.
                return true;
            }catch (MessagingException e) {

                logger.log(Level.SEVERE, MessageFormat.format("Unable to create Oracle Messaging Cloud Service artifacts for Agent {0}.",agentDefinitionName),e);
                // Server-side failures are reported as connectivity errors. These are an HTTP
                // response code of 500 or above, or a cause that is a SocketTimeoutException. For
                // example, a 503 takes this branch, while a 404 falls through to the generic wrap
                // below.
                if ((e instanceof HttpResponseException && ((HttpResponseException)(e)).getResponseCode() >= 500)
                    ||
                    e.getCause()!=null && e.getCause() instanceof SocketTimeoutException)
                {
                    // The detail gets e.getCause() as its cause, not e itself, along with the URI
                    // that was used, which may be the configured one fetched above.
                    ErrorDetail error = ErrorDetail.create(CloudAdapterErrorCode.ERR_OMCS_CONNECTIVITY, e.getCause(), new String[] {omcsUri});
                    throw new ConnectivityServiceException(error);
                }                
                // Every other messaging failure is wrapped with its own message and the original
                // exception as the cause.
                throw new ConnectivityServiceException(e.getMessage(),e);
            } finally {
               ms = null;
            }
        } else {
            // A null or empty group name gives false without any lookup of URI or credentials.
            return false;
        }
    }
    
    public static boolean createAqAgentArtifacts(String omcsUri, List<String> credentials,
                                                 String agentDefinitionName) throws ConnectivityServiceException {

        // Builds the database queues for one group through a pooled connection. Every failure
        // becomes false after an INFO log, not an exception; this includes failing to get a
        // connection and any error DBMS_AQADM raises.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        // The short namespace from AQUtils is the prefix of every queue and queue table name that
        // setup builds, and cleanup and isAQArtifactsExists derive it the same way.
        String agId = AQUtils.getShortNamespace(agentDefinitionName);
        Object conn = null;
        try {
            // The order is: get a connection, run setup for the per-group tables and queues, then
            // create the shared activation tables. Objects created before a failure stay in the
            // database, and the method just returns false.
            conn = getAQConnection();
            setup(conn, agId);
            createActivationTables(conn);
            return true;

        } catch (Exception e) {
            // Only the message is logged, at INFO, without the stack trace, so the caller learns
            // only that the boolean result is false.
            logger.log(Level.INFO, e.getMessage());
            return false;
        }finally {
            // Release runs only when a connection was obtained. If releaseAQConnection throws,
            // that exception leaves the finally block and replaces the boolean result.
            if(conn!=null) {
                releaseAQConnection(conn);
            }
        }
    }
    
    /**
     * updateDatabase is looked up on the connection's runtime class with one String parameter.
     * getDeclaredMethod finds only methods declared on that exact class, not inherited ones, so
     * the pool's connection class must declare it.
     */
    private static void createActivationTables(Object conn) throws Exception{
        Method updateDatabaseMethod = conn.getClass().getDeclaredMethod("updateDatabase", new Class[] { String.class });
        //create table CAG_ACTIVATION_SRV_TBL
        if(!isTableCreated(conn, "CAG_ACTIVATION_SRV_TBL")){
            // ACTIVATION_ID is the primary key, and each combination of group, flow, endpoint and
            // direction may appear only once. The sequence is built under the same existence check
            // as this table, so it is created only in the run that creates the table.
            String activationServiceDDL = "CREATE TABLE \"CAG_ACTIVATION_SRV_TBL\" ("
                + " \"ACTIVATION_ID\" VARCHAR2(100 BYTE) NOT NULL ENABLE,"
                + " \"AGENT_GROUP_NAME\" VARCHAR2(100 BYTE),"
                + " \"FLOW_NAME\" VARCHAR2(100 BYTE),"
                + " \"ENDPOINT_NAME\" VARCHAR2(100 BYTE),"
                + " \"STATUS\" VARCHAR2(100 BYTE),"
                + " \"CREATED_DATE\" TIMESTAMP (6) DEFAULT current_timestamp,"
                + " \"UPDATED_DATE\" TIMESTAMP (6) DEFAULT current_timestamp,"
                + " \"DIRECTION\" VARCHAR2(20 BYTE),"
                + " \"ARTIFACTS\" BLOB,"
                + " CONSTRAINT \"CAG_ACT_SRV_TBL_PK\" PRIMARY KEY (\"ACTIVATION_ID\"),"
                + " CONSTRAINT \"CAG_ACT_SRV_TBL_UK\" UNIQUE (\"AGENT_GROUP_NAME\", \"FLOW_NAME\", \"ENDPOINT_NAME\", \"DIRECTION\")"
                + ") ";
            
            //create sequence for agent activation
            String agentActiveSeq = "CREATE SEQUENCE agent_activation_seq "
                + "START WITH     1000 "
                + "INCREMENT BY   1 "
                + "NOCACHE NOCYCLE ";
            
            // Table first, then sequence, one statement per invoke. A database error arrives
            // wrapped in InvocationTargetException and propagates to createAqAgentArtifacts, which
            // turns it into false.
            updateDatabaseMethod.invoke(conn, activationServiceDDL);
            updateDatabaseMethod.invoke(conn, agentActiveSeq);
        }
        
        //create table CAG_ACTIVAT_SRV_METADATA_TBL
        if(!isTableCreated(conn, "CAG_ACTIVAT_SRV_METADATA_TBL")){
            // The key spans group, agent instance and activation id together, so one activation
            // can have a row for each agent instance of the group.
            String activationMetadataDDL = "CREATE TABLE \"CAG_ACTIVAT_SRV_METADATA_TBL\"   "
                + " ( \"AGENT_GROUP_NAME\" VARCHAR2(100 BYTE) NOT NULL , "
                + " \"AGENT_INSTANCE_ID\" VARCHAR2(100 BYTE) NOT NULL , "
                + "\"ACTIVATION_ID\" VARCHAR2(100 BYTE) NOT NULL , "
                + "\"CREATED_DATE\" TIMESTAMP (6) DEFAULT current_timestamp, "
                + "\"UPDATED_DATE\" TIMESTAMP (6) DEFAULT current_timestamp, "
                + " CONSTRAINT \"CAG_ACT_SRV_METADATA_TBL_PK\" PRIMARY KEY (\"AGENT_GROUP_NAME\",\"AGENT_INSTANCE_ID\",\"ACTIVATION_ID\")"
                + ")";
            updateDatabaseMethod.invoke(conn, activationMetadataDDL);
        }
    }
    
    /**
     * Probes by running a count query and looking only at how it fails. The result is false only
     * when the cause's message contains ORA-00942; a successful query, or any other invocation
     * failure, leaves it true.
     */
    private static boolean isTableCreated(Object conn, String tableName) throws Exception{
        boolean tableCreated = true;
        try{
            // A connection class that does not declare queryDatabase(String) is rethrown as
            // ConnectivityServiceException, so it is never read as a missing table.
            Method queryDatabaseMethod = conn.getClass().getDeclaredMethod("queryDatabase", new Class[] { String.class });
            // The query result is discarded; only whether the call throws matters.
            queryDatabaseMethod.invoke(conn, "select count(*) from "+tableName);
        }catch(NoSuchMethodException nse){
            throw new ConnectivityServiceException(nse.getMessage(),nse);
        }catch(Exception e){
            // Reflection wraps the database error in InvocationTargetException, so the error code
            // has to be read from getCause() and not from e itself.
            if(e.getCause()!=null && (e.getCause().getMessage().contains("ORA-00942"))){
                tableCreated = false;
            }
        }
        return tableCreated;
    }
    
    /**
     * The reverse of createAqAgentArtifacts: it borrows a connection, runs cleanup for the same
     * short namespace, and reports any failure as false after an INFO log. The shared activation
     * tables are not touched.
     */
    public static boolean deleteAqAgentArtifacts(String omcsUri, List<String> credentials, String agentDefinitionName) throws ConnectivityServiceException {

        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        String agId = AQUtils.getShortNamespace(agentDefinitionName);
        Object conn = null;
        try {
            conn = getAQConnection();
            // cleanup stops the group's eight queues and force-drops its six queue tables; the
            // first failing statement ends the run and gives false here.
            cleanup(conn, agId);
            return true;

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
            return false;
        }finally {
            // Same release rule as on the create path: this happens only when a connection was
            // obtained, and a failed release throws from the finally block.
            if(conn!=null) {
                releaseAQConnection(conn);
            }
        }
    }
    
    /**
     * A DestinationExistsException is logged at FINEST and counted as success, so the method
     * returns true whether the queue is new or was already there. Every other MessagingException
     * propagates to the caller's catch block for classification.
     */
    private static boolean createDestination(MessagingService ms, String name) throws MessagingException {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);

        try {

            // A queue is created even where the caller's documentation speaks of a topic or queue.
            ms.createQueue(name);

        } catch (MessagingException e) {

            if (e instanceof DestinationExistsException) {
                logger.log(Level.FINEST, e.getMessage(),e);
            } else {
                throw e;
            }
        }
        return true;
    }
    
    /**
     * Loads the pool factory by class name, calls its static getInstance, then calls getConnection
     * on that instance. A null argument list means both methods take no parameters. Any failure,
     * including a class that cannot be loaded, is wrapped in ConnectivityServiceException.
     */
    private static Object getAQConnection() throws ConnectivityServiceException {
        try {
            Class poolAQConnectionFactoryClass = Class.forName("oracle.cloud.cpi.agent.transport.aq.DSPoolAQConnectionFactory");
            Method getInstanceMethod = poolAQConnectionFactoryClass.getDeclaredMethod("getInstance",null);
            Object poolConnectionFactoryObj = getInstanceMethod.invoke(null,null);
            Method getConnectionMethod = poolAQConnectionFactoryClass.getDeclaredMethod("getConnection",null);
            // The connection is returned as a plain Object. Callers reach it only through
            // reflection and must give it back through releaseAQConnection.
            return getConnectionMethod.invoke(poolConnectionFactoryObj,null);
        }catch(Exception e) {
            throw new ConnectivityServiceException(e.getMessage(),e);
        }
    }
    
    /**
     * releaseConnection is looked up with the AQConnection class as its parameter type, so conn
     * must be an instance of that class. Otherwise invoke throws IllegalArgumentException, which
     * is wrapped like every other failure.
     */
    private static void releaseAQConnection(Object conn) throws ConnectivityServiceException {
        try {
            Class poolAQConnectionFactoryClass = Class.forName("oracle.cloud.cpi.agent.transport.aq.DSPoolAQConnectionFactory");
            Class aQConnectionClass = Class.forName("oracle.cloud.cpi.agent.transport.aq.AQConnection");
            Method getInstanceMethod = poolAQConnectionFactoryClass.getDeclaredMethod("getInstance",null);
            // The factory is fetched again through getInstance, so the release goes to whatever
            // instance the factory class hands out now.
            Object poolConnectionFactoryObj = getInstanceMethod.invoke(null,null);
            Method releaseConnectionMethod = poolAQConnectionFactoryClass.getDeclaredMethod("releaseConnection",aQConnectionClass);
            releaseConnectionMethod.invoke(poolConnectionFactoryObj,conn);
            return;
        }catch(Exception e) {
            throw new ConnectivityServiceException(e.getMessage(),e);
        }
    }
    
    /**
     * Creates six RAW-payload queue tables, then eight queues on them, then starts the eight
     * queues. Each step depends on the one before: a queue needs its table, and a queue can only
     * be started once it exists. Each string is one anonymous PL/SQL block, and the first failure
     * stops the sequence and leaves the earlier objects in place.
     */
    private static void setup(Object conn, String agentDef) throws ConnectivityServiceException {
        // Doubles each single quote so the name stays inside the quoted PL/SQL literal; for
        // example, O'X becomes O''X.
        agentDef = escapeLiteral(agentDef);
        Method updateDatabaseMethod = null;
        try {
            // Looked up once and reused for every statement below.
            updateDatabaseMethod = conn.getClass().getDeclaredMethod("updateDatabase", new Class[] { String.class });

            // set up the agent queue tables

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE_TABLE(" + "    QUEUE_TABLE        =>  '" +
                                        agentDef + "_CPI_Q_T', " + "    QUEUE_PAYLOAD_TYPE =>  'RAW'); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE_TABLE(" + "    QUEUE_TABLE        =>  '" +
                                        agentDef + "_CPI_Q_TR', " + "    QUEUE_PAYLOAD_TYPE =>  'RAW'); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE_TABLE(" + "    QUEUE_TABLE        =>  '" +
                                        agentDef + "_CPI_CG_T', " + "    QUEUE_PAYLOAD_TYPE =>  'RAW'); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE_TABLE(" + "    QUEUE_TABLE        =>  '" +
                                        agentDef + "_CPI_CG_TR', " + "    QUEUE_PAYLOAD_TYPE =>  'RAW'); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE_TABLE(" + "    QUEUE_TABLE        =>  '" +
                                        agentDef + "_CPI_GC_T', " + "    QUEUE_PAYLOAD_TYPE =>  'RAW'); END; ");

            // This last table, with the _CPI_GC_TR suffix, is the one isAQArtifactsExists probes,
            // so its presence is taken to mean the group's AQ objects exist.
            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE_TABLE(" + "    QUEUE_TABLE        =>  '" +
                                        agentDef + "_CPI_GC_TR', " + "    QUEUE_PAYLOAD_TYPE =>  'RAW'); END; ");

            // set up the agent queues on those tables

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE(" + "     QUEUE_NAME     =>   '" + agentDef +
                                        "_CPI_S_Q', " + "     QUEUE_TABLE    =>   '" + agentDef +
                                        "_CPI_Q_T'); END;  ");

            // Queues map to tables as follows: _CPI_S_Q and _CPI_AC_Q share _CPI_Q_T; _CPI_S_Q_R
            // and _CPI_AC_RQ share _CPI_Q_TR; the C2G pair uses the _CG tables and the G2C pair
            // the _GC tables. Each table named here must be one created above, or CREATE_QUEUE
            // fails.
            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE(" + "     QUEUE_NAME     =>   '" + agentDef +
                                        "_CPI_S_Q_R', " + "     QUEUE_TABLE    =>   '" + agentDef +
                                        "_CPI_Q_TR'); END;  ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE(" + "     QUEUE_NAME     =>   '" + agentDef +
                                        "_CPI_AC_Q', " + "     QUEUE_TABLE    =>   '" + agentDef +
                                        "_CPI_Q_T'); END;  ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE(" + "     QUEUE_NAME     =>   '" + agentDef +
                                        "_CPI_AC_RQ', " + "     QUEUE_TABLE    =>   '" + agentDef +
                                        "_CPI_Q_TR'); END;  ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE(" + "     QUEUE_NAME     =>   '" + agentDef +
                                        "_CPIC2G_RQ', " + "     QUEUE_TABLE    =>   '" + agentDef +
                                        "_CPI_CG_T'); END;  ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE(" + "     QUEUE_NAME     =>   '" + agentDef +
                                        "_CPIC2GRRQ', " + "     QUEUE_TABLE    =>   '" + agentDef +
                                        "_CPI_CG_TR'); END;  ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE(" + "     QUEUE_NAME     =>   '" + agentDef +
                                        "_CPIG2C_RQ', " + "     QUEUE_TABLE    =>   '" + agentDef +
                                        "_CPI_GC_T'); END;  ");

            updateDatabaseMethod.invoke(conn, "BEGIN DBMS_AQADM.CREATE_QUEUE(" + "     QUEUE_NAME     =>   '" + agentDef +
                                        "_CPIG2CRRQ', " + "     QUEUE_TABLE    =>   '" + agentDef +
                                        "_CPI_GC_TR'); END;  ");

            // start the queues

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.START_QUEUE('" + agentDef + "_CPI_S_Q');END; ");

            // The start calls use the same eight names as the CREATE_QUEUE calls, and cleanup
            // stops the same eight. A queue added here needs matching lines in all three places.
            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.START_QUEUE('" + agentDef + "_CPI_S_Q_R');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.START_QUEUE('" + agentDef + "_CPI_AC_Q');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.START_QUEUE('" + agentDef + "_CPI_AC_RQ');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.START_QUEUE('" + agentDef + "_CPIC2G_RQ');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.START_QUEUE('" + agentDef + "_CPIC2GRRQ');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.START_QUEUE('" + agentDef + "_CPIG2C_RQ');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.START_QUEUE('" + agentDef + "_CPIG2CRRQ');END; ");
        } catch (NoSuchMethodException e) {
            // This branch means the connection class has no updateDatabase(String). Other
            // exceptions, such as InvocationTargetException from the database, are wrapped the
            // same way by the branch below.
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }
    
    private static String escapeLiteral(String value) {
        // Null passes through unchanged, and string concatenation then puts the text null into the
        // built statements.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Package-visible, unlike setup. It stops all eight queues and then drops the six queue tables
     * with FORCE => TRUE. In DBMS_AQADM that option drops the table together with the queues on
     * it, so no DROP_QUEUE calls are needed. The first failing statement skips the rest.
     */
    static void cleanup(Object conn, String agentDef) throws ConnectivityServiceException {
        // Uses the same quote doubling as setup, so the names here match the ones setup created.
        agentDef = escapeLiteral(agentDef);
        Method updateDatabaseMethod = null;
        try {
            updateDatabaseMethod = conn.getClass().getDeclaredMethod("updateDatabase", new Class[] { String.class });

            // stop the queues

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.STOP_QUEUE('" + agentDef + "_CPI_S_Q');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.STOP_QUEUE('" + agentDef + "_CPI_S_Q_R');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.STOP_QUEUE('" + agentDef + "_CPI_AC_Q');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.STOP_QUEUE('" + agentDef + "_CPI_AC_RQ');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.STOP_QUEUE('" + agentDef + "_CPIC2G_RQ');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.STOP_QUEUE('" + agentDef + "_CPIC2GRRQ');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.STOP_QUEUE('" + agentDef + "_CPIG2C_RQ');END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.STOP_QUEUE('" + agentDef + "_CPIG2CRRQ');END; ");

            // drop the queue tables

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.DROP_QUEUE_TABLE(" + "     QUEUE_TABLE         => '" +
                                        agentDef + "_CPI_Q_T', " + "     FORCE               => TRUE); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.DROP_QUEUE_TABLE(" + "     QUEUE_TABLE         => '" +
                                        agentDef + "_CPI_Q_TR', " + "     FORCE               => TRUE); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.DROP_QUEUE_TABLE(" + "     QUEUE_TABLE         => '" +
                                        agentDef + "_CPI_CG_T', " + "     FORCE               => TRUE); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.DROP_QUEUE_TABLE(" + "     QUEUE_TABLE         => '" +
                                        agentDef + "_CPI_CG_TR', " + "     FORCE               => TRUE); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.DROP_QUEUE_TABLE(" + "     QUEUE_TABLE         => '" +
                                        agentDef + "_CPI_GC_T', " + "     FORCE               => TRUE); END; ");

            updateDatabaseMethod.invoke(conn, "BEGIN   DBMS_AQADM.DROP_QUEUE_TABLE(" + "     QUEUE_TABLE         => '" +
                                        agentDef + "_CPI_GC_TR', " + "     FORCE               => TRUE); END; ");
        } catch (NoSuchMethodException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }

    /**
     * Delete Oracle Messaging Cloud Service topic/queue
     * @param omcsUri the Oracle Messaging Cloud Service Uri
     * @param credentials the Oracle Messaging Cloud Service credentials
     * @param agentDefinitionName the Agent Definition Name
     * @return whether the topic/queue was deleted successfully
     */
    public static boolean deleteOmcsAgentArtifacts(String omcsUri, List credentials, String agentDefinitionName) throws ConnectivityServiceException{
        // Returns false for a null or empty name without any call. Otherwise it resolves the URI
        // and credentials like the create path. When this is the last connectivity group, it stops
        // monitoring and removes the shared channel, and then it deletes the seven per-group
        // destinations.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        MessagingService ms = null;
        if (agentDefinitionName != null && !agentDefinitionName.isEmpty()) {
            try {
                if(omcsUri==null || omcsUri.isEmpty()) {
                   omcsUri = getOmcsUri();
                }
                if(credentials==null || credentials.isEmpty()) {
                   credentials = getOmcsCredentials();
                }
                MessagingServiceFactory factory = MessagingServiceFactory.getInstance();
                MessagingServiceNamespace ns = new MessagingServiceNamespace(omcsUri);
                // credentials is a raw List here, so its entries are cast to String, with the user
                // at index 0 and the password at index 1.
                Credentials creds =
                  new MessagingServiceCredentials((String)credentials.get(0), (String)credentials.get(1));
                ms = factory.getMessagingService(ns, creds);
                
                // The count covers every CONNECTIVITY definition in the store. A count of 0 or 1
                // takes the last-group branch; for example, 1 stops the scheduler and removes the
                // shared channel, while 2 keeps both. A failed lookup in getAgentDefinitionsCount
                // gives 0 and so also takes this branch.
                int agentGroupCount = getAgentDefinitionsCount();
                // delete CPI_MONITORING_CHANNEL, if last agent group
                if(agentGroupCount <= 1){
                    // The scheduler is stopped before the shared channel is deleted. If stopping
                    // reports false, nothing is deleted and the caller gets an error with code
                    // AGENTGROUP-MON. That ConnectivityServiceException is not a
                    // MessagingException and so passes the catch below unchanged.
                    if(!stopAgentMonitoringScheduler()){
                        ErrorDetail error = new ErrorDetail(MessageFormat.format("Agent Group {0} cannot be deleted. Unable to stop agent monitoring scheduler",agentDefinitionName),
                                                           "AGENTGROUP-MON");
                        throw new ConnectivityServiceException(error);
                    }
                    deleteDestination(ms, "CPI_MONITORING_CHANNEL");
                }
                
                // deleteDestination treats an absent destination as deleted, so a repeat delete of
                // the same group still returns true.
                deleteDestination(ms, agentDefinitionName + "_CPI_SAAS_COMMAND_CHANNEL");
                deleteDestination(ms, agentDefinitionName + "_CPI_COMMAND_CHANNEL");
                deleteDestination(ms, agentDefinitionName + "_CPI_ACTIVATION_CHANNEL");
                deleteDestination(ms, agentDefinitionName + "_CPI_RUNTIME_CHANNEL");
                deleteDestination(ms, agentDefinitionName + "_CPI_RUNTIME_REQ_RES_CHANNEL");
                deleteDestination(ms, agentDefinitionName + "_CPI_G2C_RUNTIME_CHANNEL");
                deleteDestination(ms, agentDefinitionName + "_CPI_G2C_SYNC_REQ_RES_CHANNEL");
                return true;
            } catch (MessagingException e) {

                logger.log(Level.SEVERE,
                           MessageFormat.format("Unable to delete Oracle Messaging Cloud Service artifacts for Agent {0}.",
                                                agentDefinitionName), e);
                // Same classification as on the create path: an HTTP code of 500 or above, or a
                // socket timeout cause, becomes ERR_OMCS_CONNECTIVITY carrying the URI.
                if ((e instanceof HttpResponseException && ((HttpResponseException)(e)).getResponseCode() >= 500) ||
                    (e.getCause() != null && e.getCause() instanceof SocketTimeoutException)) {
                    ErrorDetail error =
                        ErrorDetail.create(CloudAdapterErrorCode.ERR_OMCS_CONNECTIVITY, e.getCause(),
                                           new String[] { omcsUri });
                    throw new ConnectivityServiceException(error);
                }
                throw new ConnectivityServiceException(e.getMessage(), e);
            } finally {
                ms = null;
            }
        } else {
            return false;
        }
    }

    /**
     * This method delete destination topic/queue.
     * @param ms MessagingService
     * @param name destination
     * @return true, if it successfully deleted
     * @throws MessagingException
     */
    private static boolean deleteDestination(MessagingService ms, String name) throws MessagingException {

        // The counterpart of createDestination. DestinationNotFoundException is logged at FINEST
        // and treated as success, and every other MessagingException is rethrown for the caller to
        // classify.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        try {
            ms.deleteQueue(name);
        } catch (MessagingException e) {
            if (e instanceof DestinationNotFoundException) {
                logger.log(Level.FINEST, e.getMessage(), e);
            } else {
                throw e;
            }
        }
        return true;
    }
    
    /**
     * Uses the same short namespace as createAqAgentArtifacts, then probes only the _CPI_GC_TR
     * queue table. Any exception, including failing to get a connection, gives false, and the
     * connection is released when one was obtained.
     */
    public static boolean isAQArtifactsExists(String agentGroupID) throws ConnectivityServiceException{
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        String agId = AQUtils.getShortNamespace(agentGroupID);
        Object conn = null;
        try {
            conn = getAQConnection();
            // isTableCreated answers false only for ORA-00942, so other probe errors make this
            // method report true.
            if(!isTableCreated(conn, agId+"_CPI_GC_TR")){
                return false;
            }
            return true;

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
            return false;
        }finally {
            if(conn!=null) {
                releaseAQConnection(conn);
            }
        }
    }
    
    
    /**
     * Prefers the context's logger. A null context, or a context with no logger, falls back to the
     * class-named logger from java.util.logging, so callers never receive null.
     */
    private static Logger getLogger(ConnectivityServiceContext serviceContext) {

        Logger logger = null;

        if (serviceContext != null) {
            logger = serviceContext.getLogger();
        }
        if (logger == null) {
            logger = Logger.getLogger(AgentUtil.class.getName());
        }
        return logger;
    }
    
    public static void startAgentMonitoringLifeCycle() {
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        // Starts the monitor only when there is at most one connectivity agent instance across all
        // groups and the scheduler is not already running. For example, counts of 0 or 1 go on,
        // while 2 returns at once. Any failure, including one from the running check, is logged as
        // a WARNING and swallowed.
        Logger logger = getLogger(serviceContext);
        try {
            // only start monitoring when there is at most one agent instance
            int agentInstanceCount = getAgentInstancesCount();
            if(agentInstanceCount > 1){
               return;
            }
            
            // check if agent monitoring scheduler already started
            boolean status = isAgentMonitoringSchedulerRunning();
            if(status) return;
            
            // Gets the monitor factory singleton, asks it for a new monitor, and calls
            // consumeAgentMonitoringMessage on that monitor, all through reflection.
            Class agentMonitorFactoryClass = Class.forName("oracle.cloud.cpi.agent.monitor.AgentMonitorFactory");
            Method getInstanceMethod = agentMonitorFactoryClass.getDeclaredMethod("getInstance", null);
            Object agentMonitorFactoryObj = getInstanceMethod.invoke(null, null);
            Method createAgentMonitorMethod = agentMonitorFactoryClass.getDeclaredMethod("createAgentMonitor", null);
            Object agentMonitorObj = createAgentMonitorMethod.invoke(agentMonitorFactoryObj, null);
            Method consumeAgentMonitoringMessageMethod =
                agentMonitorObj.getClass().getDeclaredMethod("consumeAgentMonitoringMessage", null);
            // consumeAgentMonitoringMessage is looked up with getDeclaredMethod on the monitor's
            // runtime class, so that class must declare the method itself.
            consumeAgentMonitoringMessageMethod.invoke(agentMonitorObj, null);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to Start Agent Monitoring Lifecycle due to " + e.getMessage());
        }

    }
    
    /**
     * The reflective result is cast to Boolean and unboxed. Reflection exceptions are not wrapped
     * here, so each caller handles them in its own generic catch block.
     */
    private static boolean isAgentMonitoringSchedulerRunning() throws Exception {
        Object agentMonitoringSchedulerObj = getAgentMonitoringSchedulerObject();
        Method isRunningScheduledAgentMonitoringMessageMethod =
            agentMonitoringSchedulerObj.getClass().getDeclaredMethod("isRunningScheduledAgentMonitoringMessage", null);
        return (Boolean)isRunningScheduledAgentMonitoringMessageMethod.invoke(agentMonitoringSchedulerObj, null);
    }
    
    /**
     * Each call fetches the factory singleton and asks it for the scheduler again. The running
     * check and the cancel in stopAgentMonitoringScheduler therefore each act on whatever object
     * the factory returns at that moment.
     */
    private static Object getAgentMonitoringSchedulerObject() throws Exception {
        Class monitoringSchedulerFactoryClass =
            Class.forName("oracle.cloud.cpi.agent.monitor.MonitoringSchedulerFactory");
        Method msfGetInstanceMethod = monitoringSchedulerFactoryClass.getDeclaredMethod("getInstance", null);
        Object monitoringSchedulerFactoryObj = msfGetInstanceMethod.invoke(null, null);
        Method getAgentMonitoringMessageSchedulerMethod =
            monitoringSchedulerFactoryClass.getDeclaredMethod("getAgentMonitoringMessageScheduler", null);
        return getAgentMonitoringMessageSchedulerMethod.invoke(monitoringSchedulerFactoryObj, null);
    }
    
    /**
     * Returns true when the scheduler was not running, or when cancelling reported true. Returns
     * false when cancelling reported false or when any step threw, the latter being logged as a
     * WARNING. deleteOmcsAgentArtifacts uses this boolean to decide whether it may remove the
     * shared channel.
     */
    public static boolean stopAgentMonitoringScheduler() {

        Object response = null;
        boolean isCancelled = false;
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        try {
            //check if agent monitoring scheduler is running
            boolean status = isAgentMonitoringSchedulerRunning();
            if(status){
                Object agentMonitoringSchedulerObj = getAgentMonitoringSchedulerObject();
                Method cancelScheduledAgentMonitoringMessageMethod =
                    agentMonitoringSchedulerObj.getClass().getDeclaredMethod("cancelScheduledAgentMonitoringMessage", null);
                response = cancelScheduledAgentMonitoringMessageMethod.invoke(agentMonitoringSchedulerObj, null);
                // A failure in the cast or the unboxing lands in the catch block and leaves
                // isCancelled false.
                isCancelled = (Boolean)response;
                if(isCancelled){
                   logger.log(Level.INFO,"Agent monitoring lifecycle stopped");
                }
            } else {
               // A scheduler that is not running counts as already stopped.
               isCancelled = true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to Stop Agent Monitoring Lifecycle due to " + e.getMessage());
        }
        return isCancelled;
    }

    /**
     * Get the number of agent instances for all connectivity agent groups
     * @return the number of agent instances
     */
    private static int getAgentInstancesCount() {

        // Builds its own context with the default DAO factory and uses the thread-held one only
        // for the logger. Sums the instances of every CONNECTIVITY definition; for example, groups
        // with 2 and 3 instances give 5, and groups of other types are skipped. A persistence or
        // service error is logged, and the sum reached so far is returned.
        ConnectivityServiceContext context =
            new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        List<AgentDefinition> adList = null;
        List<AgentInstance> aiList = null;
        int count = 0;
        try {
            AgentDefinitionService ads = factory.getAgentDefinitionService();

            adList = ads.findAllAgentDefinition();
            if (adList != null && adList.size() > 0) {
                AgentInstanceService ais = factory.getAgentInstanceService();
                for (AgentDefinition ad : adList) {
                    if (ad.getType().equals(AgentDefinitionType.CONNECTIVITY)) {
                        aiList = ais.findAllAgentInstanceByAgentDefinitionId(ad.getId());
                        if (aiList != null && aiList.size() > 0) {
                            count = count + aiList.size();
                        }
                    }
                }
            }

        } catch (PersistenceException e) {
            logger.log(Level.WARNING, e.getMessage());
        } catch (ConnectivityServiceException e) {
            logger.log(Level.WARNING, e.getMessage());
        }
        return count;
    }
    
    /**
     * Get the number of connectivity agent groups
     * @return the number of connectivity agent definitions
     */
    private static int getAgentDefinitionsCount(){
        
        // Counts only CONNECTIVITY definitions, with the same context setup as
        // getAgentInstancesCount. An error is logged and the count reached so far is returned,
        // which is 0 when the first lookup fails.
        ConnectivityServiceContext context =
            new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
            ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        List<AgentDefinition> adList = null;
        int count = 0;
        try {
            AgentDefinitionService ads = factory.getAgentDefinitionService();

            adList = ads.findAllAgentDefinition();
            if (adList != null && adList.size() > 0) {
                    for (AgentDefinition ad : adList) {
                        if (ad.getType().equals(AgentDefinitionType.CONNECTIVITY)) {
                            ++count;
                        }
                    }
            }

        } catch (PersistenceException e) {
            logger.log(Level.WARNING, e.getMessage());
        } catch (ConnectivityServiceException e) {
            logger.log(Level.WARNING, e.getMessage());
        }
        return count;
    }
    
    /**
     * A null context is replaced with a new default-factory context, and getLogger then reads that
     * context's logger or falls back to the class logger. The result is true only when a
     * definition with this id exists and its status is AVAILABLE. A null result or a lookup error
     * gives false.
     */
    public static boolean isAgentGroupAvailable(ConnectivityServiceContext serviceContext, String agentGroupId) {
        if (serviceContext == null) {
            serviceContext = new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        }
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        Logger logger = getLogger(serviceContext);

        try {
            AgentDefinitionService ads = factory.getAgentDefinitionService();
            AgentDefinition agentDef = ads.findAgentDefinitionById(agentGroupId);
            return agentDef != null && agentDef.getStatus() == AgentDefinitionStatus.AVAILABLE;
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, e.getMessage());
        } catch (ConnectivityServiceException e) {
            logger.log(Level.WARNING, e.getMessage());
        }
        return false;
    }

    /**
     * The context used is the argument when given, otherwise the thread-held context, and
     * otherwise a new default-factory context. Returns the number of instances for this one group,
     * and 0 when the lookup returns null or fails.
     */
    public static int getAgentInstancesCount(ConnectivityServiceContext serviceContext, String agentGroupId) {
        if ((serviceContext == null) && (ConnectivityServiceContextHolder.getContext() == null)) {
            serviceContext = new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        } else if (serviceContext == null && ConnectivityServiceContextHolder.getContext() != null) {
            serviceContext = ConnectivityServiceContextHolder.getContext();
        }
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(serviceContext);
        Logger logger = getLogger(serviceContext);
        List<AgentInstance> aiList = null;
        int count = 0;
        try {
            AgentInstanceService ais = factory.getAgentInstanceService();
            aiList = ais.findAllAgentInstanceByAgentDefinitionId(agentGroupId);
            if (aiList != null) {
                count = aiList.size();
            }
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, e.getMessage());
        } catch (ConnectivityServiceException e) {
            logger.log(Level.WARNING, e.getMessage());
        }
        return count;
    }

    /**
     * Resolves the context the same way as getAgentInstancesCount and allows deletion only when
     * that count is 0. A failed lookup also yields a count of 0, so it gives true here.
     */
    public static boolean canDeleteAgentGroup(ConnectivityServiceContext serviceContext, String agentGroupId) {

        boolean canDelete = false;
        if ((serviceContext == null) && (ConnectivityServiceContextHolder.getContext() == null)) {
            serviceContext = new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        } else if (serviceContext == null && ConnectivityServiceContextHolder.getContext() != null) {
            serviceContext = ConnectivityServiceContextHolder.getContext();
        }

        if (getAgentInstancesCount(serviceContext, agentGroupId) == 0) {
            canDelete = true;
        }

        return canDelete;
    }
    
    /**
     * Looks the group up by id in a new default-factory context. Returns whatever
     * findAgentDefinitionById returns, or null after a failure that is logged as a WARNING.
     */
    public static AgentDefinition  getAgentDefinition(String agentGroupName) {
        ConnectivityServiceContext context =
            new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        AgentDefinition ad = null;

        try {
            AgentDefinitionService ads = factory.getAgentDefinitionService();
            ad = ads.findAgentDefinitionById(agentGroupName);

        } catch (PersistenceException e) {
            logger.log(Level.WARNING, e.getMessage());
        } catch (ConnectivityServiceException e) {
            logger.log(Level.WARNING, e.getMessage());
        }
        return ad;
    }
    
    public static boolean upgradeAgentGroupToAqArtifacts(String agentGroupName) throws Exception {

        // The status is set to false only just before the rethrow, so callers get either true or
        // the original exception after a SEVERE log.
        boolean status = true;
        ConnectivityServiceContext context =
            new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        AgentDefinition ad = null;
        try {
            AgentDefinitionService ads = factory.getAgentDefinitionService();
            ad = ads.findAgentDefinitionById(agentGroupName);
            // This runs only when the group is not already on AQ, so a repeat call changes
            // nothing. The AQ queues are built before the new type is stored, so a failure to
            // build them leaves the group as it was. An id that cannot be found leaves ad null,
            // and the resulting NullPointerException is logged and rethrown.
            if (ad.getTransporterServiceType() == null ||
                ad.getTransporterServiceType() != AgentTransporterServiceType.AQ) {
                // The upper-cased id is used to derive the AQ namespace, while the store update,
                // MDS and the SaaS agent switch receive the id as it is stored.
                String adName = ad.getId().toUpperCase();
                if (!createAqAgentArtifacts(null,null,adName)) {
                    throw new ConnectivityServiceException("Unable to create the AQ artifacts of agent group " + ad.getId());
                }
                ad.setTransporterServiceType(AgentTransporterServiceType.AQ);
                ads.updateAgentDefinition(ad);
                // record the AQ transport type in MDS
                updateMDS(ad.getId(), AgentTransporterServiceType.AQ.name());
                // The SaaS agent is switched last, after both the definition store and MDS record
                // AQ.
                switchCpiSaasAgent(ad.getId());
            }
        } catch (Exception e) {
            status = false;
            logger.log(Level.SEVERE, e.getMessage());
            throw e;
        }
        return status;
    }
    
    /**
     * Calls the static setAgentTransportTypeToMds(String, String) on a class loaded by name,
     * passing the group id and the enum name, such as AQ or OMCS. Every failure is wrapped the
     * same way. An error thrown inside the target arrives as InvocationTargetException, whose own
     * message may be null while the real one sits on its cause.
     */
    public static void updateMDS(String agentGroupId, String agentTransport) throws ConnectivityServiceException {
        // record the agent transport type in the MDS agent entry
        try {
            Class cpiCommonUtilsClass = Class.forName("oracle.cloud.cpi.common.util.CpiCommonUtils");
            Method setAgentTransportTypeToMdsMethod =
                cpiCommonUtilsClass.getDeclaredMethod("setAgentTransportTypeToMds", String.class, String.class);
            setAgentTransportTypeToMdsMethod.invoke(null, agentGroupId, agentTransport);
        } catch (NoSuchMethodException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }

    /**
     * Static reflective call to removeAgentTransportTypeFromMds with the group id; failures are
     * wrapped as in updateMDS.
     */
    public static void removeFromMDS(String agentGroupId) throws ConnectivityServiceException {
        // clean MDS entry 
        try {
            Class cpiCommonUtilsClass = Class.forName("oracle.cloud.cpi.common.util.CpiCommonUtils");
            Method removeAgentTransportTypeFromMdsMethod =
                cpiCommonUtilsClass.getDeclaredMethod("removeAgentTransportTypeFromMds", String.class);
            removeAgentTransportTypeFromMdsMethod.invoke(null, agentGroupId);
        } catch (NoSuchMethodException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }
    
    /**
     * Gets the SaaS agent factory singleton by reflection and asks it to destroy the agent for
     * this group id.
     */
    public static void destroyCpiSaasAgent(String agentGroupId) throws ConnectivityServiceException {
        try {
            Class cpiSaasAgentFactoryClz = Class.forName("oracle.cloud.cpi.agent.CpiSaasAgentFactory");
            Method getInstanceMethod = cpiSaasAgentFactoryClz.getDeclaredMethod("getInstance", null);
            Object cpiSaasAgentFactoryObj = getInstanceMethod.invoke(null, null);
            Method destroyCpiSaasAgentMethod = cpiSaasAgentFactoryClz.getDeclaredMethod("destroyCpiSaasAgent", String.class);
            destroyCpiSaasAgentMethod.invoke(cpiSaasAgentFactoryObj, agentGroupId);
        } catch (NoSuchMethodException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }
    
    /**
     * Returns the factory's agent object for the group as an untyped Object. sendCommandToAgent
     * then calls methods on it by name.
     */
    public static Object createCpiSaasAgent(String agentGroupId) throws ConnectivityServiceException{
        try {
            Class cpiSaasAgentFactoryClz = Class.forName("oracle.cloud.cpi.agent.CpiSaasAgentFactory");
            Method getInstanceMethod = cpiSaasAgentFactoryClz.getDeclaredMethod("getInstance", null);
            Object cpiSaasAgentFactoryObj = getInstanceMethod.invoke(null, null);
            Method createCpiSaasAgentMethod = cpiSaasAgentFactoryClz.getDeclaredMethod("createCpiSaasAgent", String.class);
            return createCpiSaasAgentMethod.invoke(cpiSaasAgentFactoryObj, agentGroupId);
        }catch (NoSuchMethodException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }
    
    /**
     * command must name a method declared on the agent class that takes one Properties argument;
     * for example, a command X calls X(reqProps). An unknown name gives NoSuchMethodException,
     * which is wrapped. The agent comes from createCpiSaasAgent on each call, and the method's
     * return value is passed back unchanged.
     */
    public static Object sendCommandToAgent(String agentDefinitionID, String command,
                                            Properties reqProps) throws ConnectivityServiceException{
        try {
            //send message 
            Object cpiSaasAgentObject = createCpiSaasAgent(agentDefinitionID);
            // The method is looked up on the named CpiSaasAgent class, not on the object's runtime
            // class, so the object returned above must be an instance of that class for invoke to
            // succeed.
            Class cpiSaasAgentClz = Class.forName("oracle.cloud.cpi.agent.CpiSaasAgent");
            Method commandMethod = cpiSaasAgentClz.getDeclaredMethod(command,Properties.class);
            return commandMethod.invoke(cpiSaasAgentObject,reqProps);
        }catch(NoSuchMethodException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }
    
    /**
     * Asks the factory to switch the agent type for the group. Both upgrade methods call this as
     * their last step, after the store and MDS have been updated.
     */
    public static void switchCpiSaasAgent(String agentGroupId)throws ConnectivityServiceException {
        try {
            Class cpiSaasAgentFactoryClz = Class.forName("oracle.cloud.cpi.agent.CpiSaasAgentFactory");
            Method getInstanceMethod = cpiSaasAgentFactoryClz.getDeclaredMethod("getInstance", null);
            Object cpiSaasAgentFactoryObj = getInstanceMethod.invoke(null, null);
            Method switchCpiSaasAgentTypeMethod = cpiSaasAgentFactoryClz.getDeclaredMethod("switchCpiSaasAgentType", String.class);
            switchCpiSaasAgentTypeMethod.invoke(cpiSaasAgentFactoryObj, agentGroupId);
        } catch (NoSuchMethodException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ConnectivityServiceException(e.getMessage(), e);
        }
    }
    
    public static boolean upgradeAgentGroupToOmcsArtifacts(String agentGroupName) throws Exception {

        // Acts only when the group is currently on AQ; any other type, or null, returns true with
        // no change. The steps run in this order: store the OMCS type, remove the AQ objects,
        // update MDS, switch the agent. A group id that cannot be found leaves ad null, and the
        // resulting exception is logged as SEVERE and rethrown.
        boolean status = true;
        ConnectivityServiceContext context =
            new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        AgentDefinition ad = null;

        try {
            AgentDefinitionService ads = factory.getAgentDefinitionService();
            ad = ads.findAgentDefinitionById(agentGroupName);
            if (ad.getTransporterServiceType() != null &&
                ad.getTransporterServiceType() == AgentTransporterServiceType.AQ) {
                ad.setTransporterServiceType(AgentTransporterServiceType.OMCS);
                ads.updateAgentDefinition(ad);
                // The id is upper-cased as in the AQ upgrade, so the namespace matches the one
                // used when the queues were built.
                String adId = ad.getId().toUpperCase();
                deleteAqAgentArtifacts(null,null, adId);
                // record the OMCS transport type in MDS
                updateMDS(ad.getId(), AgentTransporterServiceType.OMCS.name());
                switchCpiSaasAgent(ad.getId());
            }
        } catch (Exception e) {
            status = false;
            logger.log(Level.SEVERE, e.getMessage());
            throw e;
        }
        return status;
    }
    
    /**
     * Chains the factory singleton, the status provider and getMonitoringMetricsByAgentDefinition
     * through reflection. The result is cast to String and compared to ACTIVE ignoring case, so
     * active and ACTIVE both give true and null gives false. Every failure, including a result
     * that is not a String, is rethrown as PersistenceException with reason UNKOWN.
     */
    public static boolean isAgentDefinitionStatusAvailable(String agentGroup) throws PersistenceException {
        Object response = null;
        boolean isAvailable = false;
        try {
            Class agentStatusFactoryClass = Class.forName("oracle.cloud.cpi.agent.monitor.api.AgentStatusFactory");
            Method getInstanceMethod = agentStatusFactoryClass.getDeclaredMethod("getInstance", null);
            Object agentStatusFactoryObj = getInstanceMethod.invoke(null, null);
            Method createAgentStatusProviderMethod = agentStatusFactoryClass.getDeclaredMethod("createAgentStatusProvider", null);
            Object agentStatusProviderObj = createAgentStatusProviderMethod.invoke(agentStatusFactoryObj, null);
            Method method = agentStatusProviderObj.getClass().getDeclaredMethod("getMonitoringMetricsByAgentDefinition",String.class);
            response = method.invoke(agentStatusProviderObj, agentGroup);
            String status = (String)response;
            if(status !=null && status.equalsIgnoreCase("ACTIVE")){
              isAvailable = true;
            }
            return isAvailable;
        } catch (Exception e) {
            throw new PersistenceException(null, PersistenceException.REASON_CODE.UNKOWN, e.getMessage(), e);
        }
    }
    
    public static boolean isHAAwareAgentGroup(String agentGroup){
        boolean isHAAware = false;
        // getLogger(null) always gives the class logger here, whatever context the thread holds.
        Logger logger = getLogger(null);
        AgentDefinition agentDef = getAgentDefinition(agentGroup);
        // agentDef is null if it could not be found
        if(agentDef != null){
           logger.log(Level.FINE,"Agent Group : {0} ,IS HA Aware Flag {1}",new Object[]{agentGroup,agentDef.getIsHAAware()});
           // Boolean.parseBoolean gives true only for the text true in any letter case, so null,
           // yes or 1 give false.
           return Boolean.parseBoolean(agentDef.getIsHAAware()); 
        }
        return isHAAware;
    }
    
    /**
     *  returns if flow is to be run on external compute or not
     * @return true for external compute
     */
    public static boolean isExternalCompute(){

        // The flag starts as external (true). It becomes false when CommonUtils reports internal
        // compute, or when that check throws; for example, an exception gives false with a
        // WARNING. The final flag is logged at INFO either way.
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);

        boolean externalcomputeFlag = true;
        try {
            if (CommonUtils.isInternalCompute()) {
                externalcomputeFlag = false;
                logger.log(Level.INFO, "Running in internal compute env " + externalcomputeFlag);
            }
        } catch (Exception ex) {
            externalcomputeFlag = false;
            logger.log(Level.WARNING, "Error while getting ICS compute flag. Defaulting to internal ");
        }

        logger.log(Level.INFO, "ICS compute flag: " + externalcomputeFlag);
        return externalcomputeFlag;
    }
    
    /**
     * Returns the lowest version among the group's instances, or null when there are none or when
     * any step fails. A version containing a dash is cut at its first dash before comparison; for
     * example, 12.2.1-SNAPSHOT becomes 12.2.1. A null version, or a parse error in
     * getMinimumValue, is caught and logged, and null is returned.
     */
    public static String getAgentVersion(String agentDefinitionId) {
        ConnectivityServiceContext context =
            new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_FACTORY);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
        ConnectivityServiceContext serviceContext = ConnectivityServiceContextHolder.getContext();
        Logger logger = getLogger(serviceContext);
        List<AgentInstance> aiList = null;
        String minimumVersion = null;
        try {
            AgentInstanceService ais = factory.getAgentInstanceService();
            aiList = ais.findAllAgentInstanceByAgentDefinitionId(agentDefinitionId);
            List<String> versionList = new ArrayList<String>();
            if (aiList != null) {
                for (AgentInstance ai : aiList){
                    if (ai.getVersion().contains("-")) {
                        versionList.add(getEffectiveVersion(ai.getVersion()));
                    } else {
                        versionList.add(ai.getVersion());
                    }
                }
            }
            // getMinimumValue needs a non-empty list, and this size check ensures that.
            if(versionList.size() > 0){
              minimumVersion = getMinimumValue(versionList);
            }
        } catch (PersistenceException e) {
            logger.log(Level.WARNING, e.getMessage());
        } catch (ConnectivityServiceException e) {
            logger.log(Level.WARNING, e.getMessage());
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
        logger.log(Level.INFO, "Minimum version returned for agent group " + agentDefinitionId + " is " + minimumVersion);
        return minimumVersion;
    }
    
    public static String getMinimumValue(List<String> list){
        // The set orders by version, part by part and numbers as numbers, so for "9.1.0" and
        // "10.1.0" the first element is "9.1.0". A version that does not start with a digit
        // throws IllegalArgumentException. Equal versions collapse. An empty list makes next()
        // throw NoSuchElementException, so callers must pass at least one element.
        SortedSet<String> uniqueVersions = new TreeSet<String>(Comparator.comparing(ModuleDescriptor.Version::parse));
        uniqueVersions.addAll(list);
        return uniqueVersions.iterator().next();
    }
    
    public static String getEffectiveVersion(String version) {
        // Keeps the text before the first dash and trims it; for example, " 3.1 -beta" gives
        // "3.1". A string with no dash comes back whole, only trimmed.
        return version.split("-")[0].trim();
    }
    
}

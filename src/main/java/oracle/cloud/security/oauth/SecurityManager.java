/*
 * Holds one process-wide instance that caches OAuth client secrets and per-client security details
 * read from an XML configuration file. getInstance creates the instance on its first call, which
 * also builds the credential store wrapper returned by getCsfWrapper. Client secrets go into a map
 * that is read and written inside synchronized(this) blocks. loadClientSecurityDetail first checks
 * its cache under a read lock. On a miss it takes the write lock, unmarshals the whole file with
 * JAXB, replaces the stored model and adds every client to the cache, keyed by consumer id.
 */
package oracle.cloud.security.oauth;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.cloud.security.oauth.model.ClientSecurityDetailModel;
import oracle.cloud.security.oauth.model.ClientsSecurityModel;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

public class SecurityManager {
	
	private static SecurityManager securityManager;
	
	/**
	 * Maps client id to secret. The map is static, so all instances share it, and the shown
	 * methods touch it only inside synchronized(this) blocks.
	 */
	private static Map<String, String> clientIDSecretMap = new HashMap<String, String>();
	
	/**
	 * Cache from consumer id to detail model. It is filled in bulk from the file and is never
	 * cleared in the shown code, so an entry stays cached after its client is removed from the
	 * file.
	 */
	private static Map<String,ClientSecurityDetailModel> clientSecurityDetailModelMap = new HashMap<String, ClientSecurityDetailModel>();;
	
	/**
	 * Holds the last model unmarshalled, and is replaced on each load after a cache miss.
	 */
	private ClientsSecurityModel clientsSecurityModel;
	
	private CredentialStoreFrameworkWrapper csfWrapper;
    
    /**
     * Read/write lock pair guarding the detail cache: many threads may check the cache at once,
     * while a reload holds it exclusively.
     */
    private final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

    private final Lock fReadLock = reentrantReadWriteLock.readLock();
    private final Lock fWriteLock = reentrantReadWriteLock.writeLock();
	
	private SecurityManager() throws Exception {
		init();
	}
	
	private void init() throws Exception {
		csfWrapper = new CredentialStoreFrameworkWrapperImpl();
	}
	
	/**
	 * Returns the single instance, creating it under the class lock on first use. If the
	 * constructor throws, the exception reaches the caller, the field stays null, and the next
	 * call tries again.
	 */
	public static SecurityManager getInstance() throws Exception {
		synchronized(SecurityManager.class) {
			if (securityManager == null) {
				synchronized(SecurityManager.class) {
					securityManager = new SecurityManager();
					return securityManager;
				}
			} else {
				return securityManager;
			}
		}
	}
	
	public void updateClientIDSecretMap(String clientID, String clientSecret) {
		synchronized(this) {
			clientIDSecretMap.put(clientID, clientSecret);
		}
	}

	public String getClientSecret(String consumerKey) {
		synchronized(this) {
			return clientIDSecretMap.get(consumerKey);
		}
	}
	
	public ClientSecurityDetailModel loadClientSecurityDetail(String path, String clientID) throws Exception {
		
	    fReadLock.lock();	    
	    try {
	    	// Return the cached entry if the client has already been loaded.
	    	 ClientSecurityDetailModel clientSecurityDetailModel = clientSecurityDetailModelMap.get(clientID);
	    	 if (clientSecurityDetailModel != null) {
	    		 return clientSecurityDetailModel;
	    	 }
	    	 
	    } finally {
	    	 fReadLock.unlock();
	    }
	    
		// The read lock is released before the write lock is taken, so another thread may load the
		// file in between; the file is then read again and its entries are put again.
		fWriteLock.lock();
		
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(ClientsSecurityModel.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();      
			// External entities are not resolved while reading the configuration.
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			ClientsSecurityModel clientsSecurity;
			// Try-with-resources closes the stream even when unmarshalling fails, and a missing
			// file raises FileNotFoundException to the caller.
			try (InputStream inputStream = new FileInputStream(path)) {
				XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
				clientsSecurity = (ClientsSecurityModel) jaxbUnmarshaller.unmarshal(xmlStreamReader);
			}
			clientsSecurityModel = clientsSecurity;
			
			// A later client with the same consumer id overwrites an earlier one.
			for (ClientSecurityDetailModel clientSecurityDetail : clientsSecurity.getClients()) {
				clientSecurityDetailModelMap.put(clientSecurityDetail.getConsumerId(), clientSecurityDetail);
			}
			
			// Returns null when the file has no client with this id. Nothing is cached for that
			// id, so the next call for it reads the file again.
			return clientSecurityDetailModelMap.get(clientID);
		} finally {
			fWriteLock.unlock();
		}
	}
	
	public CredentialStoreFrameworkWrapper getCsfWrapper() {
		return csfWrapper;
	}
	

	public ClientsSecurityModel getClientsSecurityModel() {
		return clientsSecurityModel;
	}
	
	/**
	 * Returns the live cache map itself, not a copy.
	 */
	public Map<String, ClientSecurityDetailModel> getClientSecurityDetailMap() {
		return clientSecurityDetailModelMap;
	}
	
	public static void main(String args[]) throws Exception{		
		SecurityManager manager = SecurityManager.getInstance();
		manager.updateClientIDSecretMap("sample-client","Secret");
	}
}

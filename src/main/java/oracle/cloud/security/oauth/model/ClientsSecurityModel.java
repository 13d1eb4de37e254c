/*
 * Holds a list of client credential records that JAXB maps to and from an XML document with root
 * element clients and one client element per entry. Field access means JAXB reads and writes the
 * clients field directly, not through the getter and setter. The static helpers each build a
 * JAXBContext for this class. One reads the document from a fixed local path. The other builds
 * three sample records, attaches them with setClients, and writes them, indented, to standard
 * output and to that same path.
 */
package oracle.cloud.security.oauth.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clients")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientsSecurityModel {

    /**
     * Each list entry becomes one repeated client element directly under the root, with no wrapper
     * element. The list starts as null and is filled by setClients or by JAXB during
     * unmarshalling.
     */
    @XmlElement(name = "client")
    private List<ClientSecurityDetailModel> clients = null;

    public List<ClientSecurityDetailModel> getClients() {
        return clients;
    }

    public void setClients(List<ClientSecurityDetailModel> clients) {
        this.clients = clients;
    }

    /**
     * Appends to the current list, so a list must already be set by setClients or by
     * unmarshalling. On a freshly constructed instance the field is null and this call throws
     * NullPointerException.
     */
    public void addClientDetail(ClientSecurityDetailModel clientDetail) {
        clients.add(clientDetail);
    }

    public static void main(String[] args) throws Exception {
        unMarshallClient();
    }

    private static void unMarshallClient() throws Exception {
        JAXBContext jaxbContext = JAXBContext.newInstance(ClientsSecurityModel.class);

        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        // The file is parsed into a new instance, but the result is held only in this local
        // variable and is not returned or printed.
        ClientsSecurityModel un = (ClientsSecurityModel)jaxbUnmarshaller.unmarshal(new File("c:/tmp/securityConfig.xml"));
    }

    private static void marshalClient() throws Exception {
        List<ClientSecurityDetailModel> clientSecurityDetailModels = new ArrayList<ClientSecurityDetailModel>();
        ClientSecurityDetailModel securityDetailModel = new ClientSecurityDetailModel();
        securityDetailModel.setAccessToken("AccessToken_1");
        securityDetailModel.setConsumerId("customerID_1");
        securityDetailModel.setRefreshToken("RefreshToken_1");
        securityDetailModel.setConsumerSecret("customerSecret_1");
        clientSecurityDetailModels.add(securityDetailModel);


        securityDetailModel = new ClientSecurityDetailModel();
        securityDetailModel.setAccessToken("AccessToken_2");
        securityDetailModel.setConsumerId("customerID_2");
        securityDetailModel.setRefreshToken("RefreshToken_2");
        securityDetailModel.setConsumerSecret("customerSecret_2");
        clientSecurityDetailModels.add(securityDetailModel);


        securityDetailModel = new ClientSecurityDetailModel();
        securityDetailModel.setAccessToken("AccessToken_3");
        securityDetailModel.setConsumerId("customerID_3");
        securityDetailModel.setRefreshToken("RefreshToken_3");
        securityDetailModel.setConsumerSecret("customerSecret_3");
        clientSecurityDetailModels.add(securityDetailModel);

        ClientsSecurityModel clientsModel = new ClientsSecurityModel();
        clientsModel.setClients(clientSecurityDetailModels);

        JAXBContext jaxbContext = JAXBContext.newInstance(ClientsSecurityModel.class);

        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        // Formatted output adds line breaks and indentation. The same marshaller then writes the
        // document twice, first to the console and then to the file.
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

        jaxbMarshaller.marshal(clientsModel, System.out);
        jaxbMarshaller.marshal(clientsModel, new File("c:/tmp/securityConfig.xml"));
    }
}

package eu.lanmetix.dta.services;

import eu.lanmetix.dta.datatypes.DTAApplicationFile;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;

import java.util.List;

/**
 * Defines methods to use when invoking nodes from ECP using the SendData method
 */
public interface ISendDataNodeSender {

    /**
     * This method is in charge of validating and processing the file and sending the data.
     * @param dataResult the information to be send to the server
     * @param selectedNode the node to send the data to
     * @return MAPConnectionResponse with the server response, or NULL if the message could not be formed.
     */
    MAPConnectionResponse sendFile(DTAApplicationFile dataResult, int selectedNode);

    /**
     * This method is in charge of validating and processing the packets and sending the data.
     * @param packets the information to be send to the server
     * @param selectedNode the node to send the data to
     * @return MAPConnectionResponse with the server response, or NULL if the message could not be formed.
     */
    MAPConnectionResponse sendPackets(List<MobileOriginated> packets, int selectedNode);

    /**
     * Check if there has been any error preparing and sending the data, thus the operation needs to end (no point of continuing)
     * @return TRUE => an error happened and we should stop.
     *         FALSE => everything went fine.
     */
    boolean fatalErrorSending();
}

package eu.lanmetix.dta.services;

import eu.lanmetix.dta.datatypes.DTAApplicationFile;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;

import java.util.List;

/**
 * This interface defines methods to use when processing the response from ECP from using the SendData method
 */
public interface ISendDataResponseProcessor {

    /**
     * This method is in charge of validating and processing the Connections Response and obtain the results.
     * @param dtaFile the file that was sent
     * @param response a MapConnectionResponse object, basically an object containing the server response and error data on communication.
     * @return true if everything went fine, false otherwise
     */
    boolean processFileResult(DTAApplicationFile dtaFile, MAPConnectionResponse response);

    /**
     * This method is in charge of validating and processing the Packet Response and obtain the result
     * @param response a MapConnectionResponse object, basically an object containing the server response and error data on communication.
     * @param packets the packets sent to the server
     * @return the packet list with the results
     */
    List<MobileOriginated> processPacketsResult(MAPConnectionResponse response, List<MobileOriginated> packets);

    /**
     * Check if the server has pending mobile terminated messages.
     * @return TRUE => the server has pending messages
     *         FALSE => the server has no pending messages
     */
    public boolean hasServerPendingMT();

    /**
     * Check if there has been any error processing the data, thus the operation needs to end (no point of continuing)
     * @return TRUE => an error happened and we should stop.
     *         FALSE => everything went fine.
     */
    boolean fatalErrorProcessing();
}

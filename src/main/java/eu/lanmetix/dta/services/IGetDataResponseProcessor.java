package eu.lanmetix.dta.services;

import eu.lanmetix.aal.mapi.IGetDataACK;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;

/**
 * This interface defines methods to use when processing the response from ECP from using the GetData method
 */
public interface IGetDataResponseProcessor {

    /**
     * This method is in charge of validating and processing the Connections Response and obtain the results in a
     * IGetDataACK object
     * @param mapConnectionResponse the response object from the communication server
     * @return A IGetDataACK with the fields that the ECP has sent on their response
     */
    IGetDataACK process(MAPConnectionResponse mapConnectionResponse);

    /**
     * Check if the server has pending mobile terminated messages.
     * @return TRUE => the server has pending messages
     *         FALSE => the server has no pending messages
     */
    boolean hasServerPendingMT();

    /**
     * Check if there has been any error processing the data, thus the operation needs to end (no point of continuing)
     * @return TRUE => an error happened and we should stop.
     *         FALSE => everything went fine.
     */
    boolean fatalErrorProcessing();
}

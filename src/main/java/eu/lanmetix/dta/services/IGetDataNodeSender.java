package eu.lanmetix.dta.services;

import eu.lanmetix.dta.mapservice.MAPConnectionResponse;

/**
 * Defines methods to use when invoking a node from ECP using the GetData method
 */
public interface IGetDataNodeSender {

    /**
     * This method is in charge of creating the request and invoking the communication servers to send it.
     * @return MAPConnectionResponse with the server response, or NULL if the message could not be formed.
     */
    MAPConnectionResponse send();

    /**
     * Check if there has been any error preparing and sending the data, thus the operation needs to end (no point of continuing)
     * @return TRUE => an error happened and we should stop.
     *         FALSE => everything went fine.
     */
    boolean fatalErrorSending();
}

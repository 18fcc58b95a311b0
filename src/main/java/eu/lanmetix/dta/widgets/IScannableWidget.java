package eu.lanmetix.dta.widgets;

/**
 * Rozhraní pro widgety, které mohou pracovat se snímačem 2D.
 */

public interface IScannableWidget {

    /**
     * Rozhraní, které určuje, zda widget podporuje zpracování výstupu ze snímače 2D.
     *
     * @return
     */
    boolean supportsScanning();

    /**
     * Zpracování výstupu ze snímače 2D.
     *
     * @param data
     * @return
     */
    boolean acceptScannedData(String data);
}

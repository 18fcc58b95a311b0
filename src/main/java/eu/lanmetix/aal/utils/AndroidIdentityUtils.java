/*
 * Decides whether the running device is one of a fixed set of known devices by reading system
 * properties. isLanmetixDevice reads the serial number; a generic serial sends the check to the
 * product-info path, where manufacturer, model and product name must each appear in their own
 * list, and any other serial must exactly match an entry of the four serial lists. Every property
 * comes through getSystemProperty, which turns any lookup failure into an empty value.
 */
package eu.lanmetix.aal.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class AndroidIdentityUtils {

    private static final String TAG = "AndroidIdentityUtils";

    private static final String GENERIC_SERIAL_NR = "0123456789ABCDEF";
    private static final String PROPERTY_SERIAL_NR = "ro.serialno";

    private static final String PROPERTY_PRODUCT_MANUFACTURER = "ro.product.manufacturer";
    private static final String PROPERTY_PRODUCT_MODEL = "ro.product.model";
    private static final String PROPERTY_PRODUCT_NAME = "ro.product.name";

    private static final String[] LANMETIX_BRIDGE_SERIAL_NRS = { "OE2174F00031", "OC3424F00355",
        "OC3424F00173", "OC4155F01406", "OC3294F00018", "OC1334K00035", "OC2324K00084",
        "OC6154F00092", "OE4374F00146", "OE4374F00147", "OC3424F00214", "OE4374F00191",
        "OC3424F00105", "OC7364F00048", "OE4374F00171", "OC2324K00041", "OC2324K00073",
        "OE4374F00077" };
    private static final String[] LANMETIX_MMI3_SERIAL_NRS = { "FPL61M00011", "FV766M00006",
        "FV766M00026", "FW468M00010", "FX86BM00102", "FV766M00029", "FW468M00011",
        "FX86BM00418" };
    private static final String[] LANMETIX_TABLET_SERIAL_NRS = { "09e73d35", "0123456789ABCDEF",
        "62210121HY806B3001V", "5203b8bc46921423" };
    private static final String[] LANMETIX_PHONE_SERIAL_NRS = { "XB059470", "4c13a1bc8e1cb100",
        "ZY222X42M3", "MA048706", "a39418d8", "LC59JYA02771", "42007a5b6a8bb200", "MA048817",
        "4200afdd9a02b200", "LC59JYA02823", "cacdabb6", "ZY222X454P" };

    // Product info checked when the device reports the generic serial number
    private static final String[] LANMETIX_TABLET_MANUFACTURERS = { "alps", "bq", "SOTEN", "LENOVO",
        "samsung" };
    private static final String[] LANMETIX_TABLET_MODELS = { "MR7063H1C2W1", "bq Elcano 2 Quad Core",
        "T70S", "Lenovo TB3-850F", "SM-T585" };
    private static final String[] LANMETIX_TABLET_NAMES = { "mr706", "bq_Elcano2_QuadCore", "T70S",
        "LenovoTB3-850F", "gtaxlltexx" };

    public static boolean isLanmetixDevice() {
        // a generic serial number doesn't identify the device, so check
        // by product
        String serialNr = getSystemProperty(PROPERTY_SERIAL_NR);
        // Only this comparison ignores case; the serial lists are matched case-sensitively, so
        // "09E73D35" would not match "09e73d35".
        if (serialNr.toUpperCase().equals(GENERIC_SERIAL_NR)) {
            return isLanmetixDeviceBasedOnProductInfo();
        } else {
            return isLanmetixDeviceBasedOnSerialNr(serialNr);
        }
    }

    private static boolean isLanmetixDeviceBasedOnSerialNr(String serialNr) {
        // The four lists are merged into a new list on every call and searched linearly; a match
        // in any of them counts.
        Collection<String> serialNrs = new ArrayList<String>();
        serialNrs.addAll(Arrays.asList(LANMETIX_BRIDGE_SERIAL_NRS));
        serialNrs.addAll(Arrays.asList(LANMETIX_MMI3_SERIAL_NRS));
        serialNrs.addAll(Arrays.asList(LANMETIX_TABLET_SERIAL_NRS));
        serialNrs.addAll(Arrays.asList(LANMETIX_PHONE_SERIAL_NRS));
        boolean isLanmetixDevice = serialNrs.contains(serialNr);
        Log.d(TAG, serialNr + (isLanmetixDevice ? " is an Lanmetix device" : " is not an Lanmetix device"));
        return isLanmetixDevice;
    }

    private static boolean isLanmetixDeviceBasedOnProductInfo() {
        boolean isLanmetixDeviceBasedOnProductManufacturer = Arrays.asList(LANMETIX_TABLET_MANUFACTURERS)
            .contains(getSystemProperty(PROPERTY_PRODUCT_MANUFACTURER));
        boolean isLanmetixDeviceBasedOnProductModel = Arrays.asList(LANMETIX_TABLET_MODELS)
            .contains(getSystemProperty(PROPERTY_PRODUCT_MODEL));
        boolean isLanmetixDeviceBasedOnProductName = Arrays.asList(LANMETIX_TABLET_NAMES)
            .contains(getSystemProperty(PROPERTY_PRODUCT_NAME));
        // Each property is looked up in its own list independently, so the three values need not
        // come from the same position in the lists, but all three must match.
        boolean isLanmetixDevice =
            isLanmetixDeviceBasedOnProductManufacturer && isLanmetixDeviceBasedOnProductModel &&
                isLanmetixDeviceBasedOnProductName;
        // Reads the product name property a second time just for the log line.
        Log.d(TAG, getSystemProperty(PROPERTY_PRODUCT_NAME)
            + (isLanmetixDevice ? " is an Lanmetix device" : " is not an Lanmetix device"));
        return isLanmetixDevice;
    }

    private static String getSystemProperty(String name) {
        String value = "";
        try {
            // SystemProperties is not public API, so its static get(String) is reached by
            // reflection; the class object is passed as the receiver, which a static invoke
            // ignores.
            @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = (String) get.invoke(c, name);
        } catch (Exception e) {
            // ignore
        }
        // Any failure, such as a missing class or method, leaves the value empty; that value
        // appears in none of the lists, so the device is then not recognised.
        return value;
    }

}

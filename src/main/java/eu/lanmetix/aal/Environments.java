/*
 * Fixed remote-sync endpoints shared as static constants: one Dropbox server and one SFTP server.
 */
package eu.lanmetix.aal;

import eu.lanmetix.aal.datatypes.DropboxAuthData;
import eu.lanmetix.aal.datatypes.SFTPAuthData;

/**
 * The remote-sync servers the library uploads to.
 */
public class Environments {

    public static final DropboxAuthData.DropboxAuthServer DROP_BOX_ENDPOINT =
            new DropboxAuthData.DropboxAuthServer("");

    /**
     * Its toString joins host and path: "sftp.example/".
     */
    public static final SFTPAuthData.SFTPAuthServer SFTP_ENDPOINT =
            new SFTPAuthData.SFTPAuthServer("sftp.example", "dta", "", "/");
}

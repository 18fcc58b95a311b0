/*
 * Recognizes incoming text that starts with a registered command prefix and runs that command,
 * returning the reply text to send back. The constructor registers the test command, and
 * addCommand appends more to the same list. isMagicCommand only checks the prefixes.
 * processMagicMessage re-checks them, turns the rest of the text into parameters and runs the
 * first match. The caller sends any non-null result as a reply.
 */
package eu.lanmetix.dta.modules.messaging;

import android.util.Log;

import eu.lanmetix.dta.DTAApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MagicHandler {

    public static final String COMMAND_SEND_MACROS = "#diag,macros";
    public static final String COMMAND_DELETE_MACROS = "#macro";
    private static final String TAG = "MagicHandler";
    private static final String COMMAND_TEST = "#diag,test"; // always sends the location and echoes the command
    public static final String COMMAND_FILTER_REMOTE_LOGS = "#setlogfilter"; // sets the remote logs filter
    public static final String COMMAND_GET_REMOTE_LOGS = "#getremotelogs"; // gets the logs from the device

    public interface MagicHandlerCommand {

        String getCommand();

        // returns a message to be sent
        String execute(String[] params);
    }


    /**
     * Commands are matched in the order they were added, and the first prefix that matches wins,
     * so a shorter prefix added earlier hides every longer command that starts with it.
     */
    private final ArrayList<MagicHandlerCommand> mCommands = new ArrayList<>();

    public MagicHandler() {
        mCommands.add(new MagicHandlerCommand() {
            @Override
            public String getCommand() {
                return COMMAND_TEST;
            }

            @Override
            public String execute(String[] params) {
                // The reply contains the parameter count, the parameters, the current date and the
                // positioning module's report.
                String message = "Received test command with " + params.length + " params: " + Arrays.toString(params) + " at " + new Date() + ".\n" + DTAApplication.getInstance().getPositioningModule().getReport();
                Log.d(TAG, message);
                return message;

            }
        });
    }

    public void addCommand(MagicHandlerCommand command) {
        mCommands.add(command);
    }

    public boolean isMagicCommand(String messageText) {

        if (messageText == null || messageText.isEmpty()) {
            return false;
        }

        for (MagicHandlerCommand command : mCommands) {
            if (messageText.startsWith(command.getCommand())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the matched command's reply, or null when the text matches no prefix.
     */
    public String processMagicMessage(String messageText) {
        if (!isMagicCommand(messageText)) {
            Log.w(TAG, "Trying to process a non magic message!: " + messageText);
            return null;
        }

        for (MagicHandlerCommand command : mCommands) {
            if (messageText.startsWith(command.getCommand())) {
                // For "#diag,test,a,b" the rest is ",a,b", which splits into ["", "a", "b"], and
                // the leading element is dropped to give ["a", "b"]; the first element is dropped
                // even without a leading comma, so "#macro5,3" yields only ["3"].
                String[] params = messageText.substring(command.getCommand().length()).split(",");
                // split removes trailing empty strings, so a rest of ",," gives an empty array;
                // the guard keeps copyOfRange from starting past the end.
                params = Arrays.copyOfRange(params, params.length > 0 ? 1 : 0, params.length);
                Log.d(TAG, "Executing command " + command.getCommand() + " with args: " + Arrays.toString(params));
                return command.execute(params);
            }
        }
        Log.e(TAG, "Unknown command: " + messageText + ". This should not happen");
        return null;
    }


}

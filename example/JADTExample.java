import com.renvovo.javaadt.ADTManager;
import com.renvovo.javaadt.ADTResults;
import com.renvovo.javaadt.JADTConnection;

/**
 * Sends each command-line argument through one connection and prints the reply code, the reply
 * text and the return text of each, then the connection's MaxBufSize.
 */
public class JADTExample {

    public static void          main(String[] args) throws Exception
        {
        ADTManager.getManagerConnection(0, 0);
        JADTConnection      connection = new JADTConnection();
        for (String command : args)
            {
            ADTResults      results = connection.callJADT(command);
            System.out.println(command + ": reply code " + results.getReplyCode() + ", reply \"" + results.getReply() + "\"");
            System.out.println(results.getReturn());
            }
        System.out.println("MaxBufSize: " + connection.getMaxBufSize());
        }
}

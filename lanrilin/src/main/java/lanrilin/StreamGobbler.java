package lanrilin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains one stream of a child process on its own thread and prints each line with the type as
 * prefix ("error" or "output"), so the child never blocks on a full pipe.
 */
class StreamGobbler extends Thread {

    private final InputStream is;
    private final String type;

    StreamGobbler(InputStream is, String type) {
        this.is = is;
        this.type = type;
    }

    @Override
    public void run() {
        // Decodes with the platform default charset; closing the reader also closes the stream.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            // Loops until end of stream, normally when the child exits or closes this pipe.
            while ((line = br.readLine()) != null) {
                System.out.println(type + "> " + line);
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }
}

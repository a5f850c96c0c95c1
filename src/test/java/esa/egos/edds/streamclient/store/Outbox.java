package esa.egos.edds.streamclient.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esa.egos.edds.ws.client.notifications.NotificationListener;
import esa.egos.edds.ws.client.notifications.NotificationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.activemq.protobuf.CodedInputStream;

/**
 * What the tests of the stores read from an outbox folder.
 */
public final class Outbox {

    public interface RecordReader<T> {
        T read(CodedInputStream input) throws IOException;
    }

    public interface RecordSaver<T> {
        void save(T record) throws Exception;
    }

    private Outbox() {
    }

    /**
     * @return a manager that is not connected: the storers register on it, and the tests hand
     *         them the cancel notifications
     */
    public static NotificationManager manager() {
        return new NotificationManager(null, "vm://unused");
    }

    /**
     * Hands the records to the storer, checks that a cancel for another request id saves nothing,
     * then cancels the stream of the request id.
     *
     * @return the file that the cancel saved
     */
    public static <T> Path saveAndCancel(Path folder, NotificationListener<String> storer, RecordSaver<T> saver,
            List<T> records, String requestId) throws Exception {
        for (T record : records) {
            saver.save(record);
        }
        storer.onNotification("Stream completed", "another.requestid");
        assertEquals(List.of(), files(folder));
        storer.onNotification("Stream completed", requestId);
        Path file = onlyFile(folder);
        assertTrue(file.getFileName().toString().startsWith(requestId + "@"), file.toString());
        return file;
    }

    public static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    public static Path onlyFile(Path folder) throws IOException {
        List<Path> files = files(folder);
        assertEquals(1, files.size(), files.toString());
        return files.get(0);
    }

    /**
     * @return the files of the folder, once there are that many within 20 s
     */
    public static List<Path> awaitFiles(Path folder, int count) throws Exception {
        for (int i = 0; i < 200 && files(folder).size() < count; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        List<Path> files = files(folder);
        assertEquals(count, files.size(), files.toString());
        return files;
    }

    public static <T> List<T> readFramed(Path file, RecordReader<T> reader) throws IOException {
        CodedInputStream input = new CodedInputStream(Files.readAllBytes(file));
        List<T> records = new ArrayList<>();
        while (input.available() > 0) {
            records.add(reader.read(input));
        }
        return records;
    }

    public static String text(Path file) throws IOException {
        return Files.readString(file);
    }
}

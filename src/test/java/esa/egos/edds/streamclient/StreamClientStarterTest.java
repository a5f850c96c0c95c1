/*
 * Boots the shipped application context against a fresh outbox folder, either through Camel's Main
 * as the launcher does or through a context built by hand, and checks what each stream's store
 * writes there. createOutbox must run before any context starts, because it creates the folders
 * and sets the edds.outbox property and the default time zone. stop then stops what a test started
 * and clears the properties so the next test starts without them. The checks poll the outbox
 * rather than wait on the client, since records are stored while the test thread goes on.
 */
package esa.egos.edds.streamclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.notifications.NotificationChannel;
import esa.egos.edds.service.AuthenticationFault;
import esa.egos.edds.streamclient.store.Outbox;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.camel.spring.Main;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Starts the client with the shipped application context, its outbox in a folder of the test.
 */
class StreamClientStarterTest {

    /** In target/, not a temporary folder: the stores save their open files there at the JVM's exit. */
    private Path outbox;

    /**
     * Set only by start, so it stays null in tests that never call it; stop relies on that.
     */
    private Main main;

    /**
     * Boots the shipped context as StreamClientStarter does, but returns once it has started
     * instead of waiting for the JVM's shutdown.
     */
    private void start() throws Exception {
        // Runs before Main is created, so the property and the folders exist when the context is
        // loaded.
        createOutbox();
        main = new Main();
        main.setFileApplicationContextUri("config/applicationContext.xml");
        main.start();
    }

    private void createOutbox() throws Exception {
        // createDirectories does nothing when target/outboxes already exists; createTempDirectory
        // then adds a folder with a unique name starting with outbox, so each test writes to a
        // folder of its own.
        outbox = Files.createTempDirectory(Files.createDirectories(Path.of("target", "outboxes")), "outbox");
        // One sub-folder per stream, named as the checks below resolve them.
        for (String stream : List.of("tm", "tc", "ev", "ool", "param")) {
            Files.createDirectories(outbox.resolve(stream));
        }
        System.setProperty("edds.outbox", outbox.toString());
        // Sets the JVM-wide default zone and leaves it set for later tests, so any time text built
        // with the default zone comes out the same on every host.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Runs after each test, including one that failed.
     */
    @AfterEach
    void stop() throws Exception {
        // main is assigned before main.start, so a start that throws still leaves a Main to stop.
        if (main != null) {
            main.stop();
        }
        System.clearProperty("edds.outbox");
        // Only the empty user name test sets this; clearing it lets the next test log in with the
        // configured name.
        System.clearProperty("edds.username");
    }

    /**
     * @return the text of the folder's file, once it holds the expected text
     */
    private static String awaitFileWith(Path folder, String expected) throws Exception {
        // Starting from "" makes the loop run at least once for any non-empty expected text; an
        // empty expected text returns "" at once.
        String text = "";
        // At most 200 rounds of 100 ms, about 20 s, before the assertion reports the last text
        // read.
        for (int i = 0; i < 200 && !text.contains(expected); i++) {
            Thread.sleep(100);
            List<Path> files = Outbox.files(folder);
            // onlyFile asserts a single file, so a second file in the folder fails the test at
            // once instead of being waited out.
            text = files.isEmpty() ? "" : Outbox.text(Outbox.onlyFile(folder));
        }
        assertTrue(text.contains(expected), expected + " in " + folder + ": " + text);
        return text;
    }

    /**
     * Checks that every record of the sample archive files is stored, once.
     */
    private void assertTheArchiveIsStored() throws Exception {
        // Waiting for the last record's text before counting shows that every record arrived and
        // none arrived twice.
        String tm = awaitFileWith(outbox.resolve("tm"), "<Mnemonic>HK_REPORT_3</Mnemonic>");
        // Splitting on the opening tag gives one piece more than there are tags, so three elements
        // give four pieces; a closing tag always follows the last one, so split drops no trailing
        // piece.
        assertEquals(3, tm.split("<PktTmReportListElement>").length - 1, tm);
        String ev = awaitFileWith(outbox.resolve("ev"), "<Message>Pass ended</Message>");
        assertEquals(3, ev.split("<EventRecordReportListElement>").length - 1, ev);
        String ool = awaitFileWith(outbox.resolve("ool"), "<ParameterName>TEMP03</ParameterName>");
        assertEquals(3, ool.split("<OolDataReportResponseElement>").length - 1, ool);
        String param = awaitFileWith(outbox.resolve("param"), "<Name>MODE</Name>");
        assertEquals(4, param.split("<ParamSampleListElement>").length - 1, param);
    }

    @Test
    void theArchivedStreamsAndTheTcPacketsAreStoredOnTheirStreamsCancel() throws Exception {
        start();
        assertTheArchiveIsStored();

        // the server's cancel of the TC stream, until a packet of the mock has come before it
        String brokerUrl = main.getApplicationContext().getBean("brokerUrl", String.class);
        // Plays the server: the cancel goes to the broker that the context itself uses.
        JmsMessageSender server = new JmsMessageSender(brokerUrl);
        Path tc = outbox.resolve("tc");
        // Each round sends the cancel and waits 200 ms; the loop ends once the tc folder holds a
        // file, after at most 100 rounds, about 20 s.
        for (int i = 0; i < 100 && Outbox.files(tc).isEmpty(); i++) {
            // The RequestId header names the request whose stream is cancelled.
            server.send(true, false, NotificationChannel.PKT_CANCEL_STREAM.getTopic(),
                    "Stream completed".getBytes(StandardCharsets.UTF_8), Map.of("RequestId", "tc.requestid"));
            Thread.sleep(200);
        }
        String commands = awaitFileWith(tc, "<CommandName>Command1</CommandName>");
        assertTrue(commands.contains("<FrameCount>Frame count</FrameCount>"), commands);
    }

    @Test
    void withAnnotationProcessingOnEachBeanStillLogsInAndStreamsOnce() throws Exception {
        // Captures everything logged at the root in SimpleLayout, "LEVEL - message"; the finally
        // removes it so later tests do not log into it.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        // No Main is used here, so stop only clears the properties, and the finally below closes
        // the context.
        createOutbox();
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        // Registers the processors that act on annotations before the XML is loaded, so the beans
        // are handled through their annotations as well as their XML.
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
        context.load(new FileSystemResource("config/applicationContext.xml"));
        try {
            // refresh creates and starts the beans; if it fails, the finally still closes the
            // context.
            context.refresh();
            assertTheArchiveIsStored();
            // AuthenticationBean and PacketTmStore
            assertEquals(2, log.toString().split("Logging in").length - 1, log.toString());
        } finally {
            context.close();
            Logger.getRootLogger().removeAppender(appender);
        }
    }

    @Test
    void anEmptyUserNameFailsTheLoginTheErrorIsLoggedAndTheStartFails() throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        // Read when the context creates its beans; stop clears it afterwards.
        System.setProperty("edds.username", "");
        try {
            // throwableOfType searches the whole cause chain, so the check holds whatever
            // exception wraps the bean failure; if no cause is a BeanCreationException it returns
            // null and the next line fails.
            BeanCreationException failure = ExceptionUtils.throwableOfType(assertThrows(Exception.class, this::start),
                    BeanCreationException.class);
            // the first bean that logs in
            assertEquals("authenticationBean", failure.getBeanName());
            assertEquals(AuthenticationFault.class, failure.getMostSpecificCause().getClass());
            // SimpleLayout puts the level before the message, so the message "ERROR:Authentication
            // failed" logged at ERROR shows up as this text.
            assertTrue(log.toString().contains("ERROR - ERROR:Authentication failed"), log.toString());
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }
    }

    @Test
    void withoutAnApplicationContextOnlyTheUsageIsPrinted() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush puts each print into the buffer at once; the finally restores the real stream
        // even if main throws.
        System.setErr(new PrintStream(printed, true));
        try {
            // returns at once: a client that started would run until the JVM's shutdown
            StreamClientStarter.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertEquals("Usage: PacketTmStoreStarter <full location of application context file>", printed.toString().trim());
    }
}

/*
 * Checks that each stream's factory rejects a format it has no storer for by throwing a
 * ClassNotFoundException whose message names the option. The tm and tc factories are given csv,
 * and the ev, ool and param factories are given gdds; the param factory takes one more flag.
 */
package esa.egos.edds.streamclient.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import esa.egos.edds.streamclient.store.ev.EvToFileFactory;
import esa.egos.edds.streamclient.store.ool.OolToFileFactory;
import esa.egos.edds.streamclient.store.param.ParamToFileFactory;
import esa.egos.edds.streamclient.store.tc.TcToFileFactory;
import esa.egos.edds.streamclient.store.tm.TmToFileFactory;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FileStorerFactoryTest {

    @Test
    void aFormatWithNoStorerIsReportedAsAConfigurationError() {
        // GDDS exists for TM and TC only
        List<Executable> storers = List.of(
                () -> TmToFileFactory.getFileStorerByType("csv", 30, "outbox", Outbox.manager()),
                () -> TcToFileFactory.getFileStorerByType("csv", 30, "outbox", Outbox.manager()),
                () -> EvToFileFactory.getFileStorerByType("gdds", 30, "outbox", Outbox.manager()),
                () -> OolToFileFactory.getFileStorerByType("gdds", 30, "outbox", Outbox.manager()),
                () -> ParamToFileFactory.getFileStorerByType("gdds", 30, "outbox", Outbox.manager(), false));
        // Every call must throw; a call that returns a storer fails the test.
        for (Executable storer : storers) {
            String message = assertThrows(ClassNotFoundException.class, storer).getMessage();
            // The escaped dot matches a literal full stop, and .* allows any text after it.
            assertEquals(true, message.matches("The option output.format=(csv|gdds) is not valid\\. .*"), message);
        }
    }
}

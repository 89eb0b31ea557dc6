/*
 * Exercises the MultipleHomes plug-in end to end. Before each test, the homes table is dropped and
 * a config.yml with working credentials is written into a new temporary plug-in folder. Each test
 * then builds a StandInServer over that folder, feeds it scripted lines and asserts on the printed
 * text. Homes persist through the database within a test, even across two runs, but never carry
 * over between tests. Player positions are checked through the "at ..." lines that teleports
 * print.
 */
package alrerix.multiplehomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server against the MariaDB that .ci/run sets up. */
class MultipleHomesTest {

    /**
     * JUnit gives each test a new empty directory, so config.yml and plug-in files never leak
     * between tests.
     */
    @TempDir
    File folder;
    /**
     * Tests delete or edit this file to steer what the next enable reads.
     */
    private Path config;

    @BeforeEach
    void emptyHomesAndWriteCredentials() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/multiplehomes", "multiplehomes", "multiplehomes")) {
            // Dropping the table wipes homes from earlier tests, which would otherwise show in
            // /homes and make /sethome report a taken name. Each test therefore relies on the
            // plug-in creating the table again.
            connection.createStatement().executeUpdate("DROP TABLE IF EXISTS homes");
        }
        // The file must sit under plugins/<name>, the data folder that StandInServer derives from
        // the plug-in's name.
        config = folder.toPath().resolve("plugins/MultipleHomes/config.yml");
        Files.createDirectories(config.getParent());
        // Only the database section is written here.
        Files.writeString(config, "database:\n  host: localhost\n  port: 3306\n  database: multiplehomes\n"
                + "  username: multiplehomes\n  password: multiplehomes\n");
    }

    /** Enables the plug-in in the named worlds, feeds it the lines, stops it and returns what was printed. */
    private String run(String worlds, String... lines) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Splitting on single spaces lets one string name several worlds. The UTF-8, autoflushing
        // stream keeps the section sign of coloured messages intact.
        StandInServer server = new StandInServer(folder, new PrintStream(printed, true, StandardCharsets.UTF_8), worlds.split(" "));
        // run disables the plug-in at the end of input, so whatever is logged on disable is
        // already in printed when it is read.
        server.run(new StringReader(String.join("\n", lines)));
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void firstStartWritesPlaceholdersAndCommandsReportTheError() throws Exception {
        // Without config.yml, the plug-in writes placeholder credentials that reach no database,
        // so every command below fails to connect.
        Files.delete(config);
        String out = run("world", "steve /sethome base", "steve /home base", "steve /delhome base", "steve /homes");
        String written = Files.readString(config);
        assertTrue(written.contains("database:\n  host: host\n  port: 3306\n  database: database\n  username: username\n  password: password\n"));
        // Counts the indented lines after "messages:", e.g. "  sethome: ..." counts but
        // "messages:" does not. This relies on messages being the last top-level section, since
        // later indented lines would count too.
        assertEquals(16, written.substring(written.indexOf("messages:")).lines().filter(line -> line.startsWith("  ")).count());
        assertTrue(out.contains("INFO: MultipleHomes V1.2 has been loaded!"));
        assertTrue(out.contains("SEVERE: An error occurred while connecting to the database most likely due to an improper config"));
        for (String error : new String[] {"setting your home", "teleporting to your home", "deleting your home", "retrieving your homes"}) {
            // The driver's message follows the colon. Passing the phrase as the assertion message
            // names the command that missed.
            assertTrue(out.contains("[steve] \u00a7cAn error occurred while " + error + ": Communications link failure"), error);
        }
        assertTrue(out.contains("SEVERE: An error occurred while setting a home for player 'steve': Communications link failure"));
    }

    @Test
    void homeTeleportsToTheSavedPlaceAndFacing() throws Exception {
        // The home is set in the nether at 1.5 70 -3, facing 90/45. The player then moves to world
        // 0 64 0, and /home must restore the world and all five numbers. The teleport's "at" line
        // prints before "Teleporting to home...".
        String out = run("world nether", "steve tp nether 1.5 70 -3 90 45", "steve /sethome base", "steve tp world 0 64 0 0 0", "steve /home base");
        assertTrue(out.contains("[steve] \u00a7aHome set successfully!\n[steve] at world 0.0 64.0 0.0 0.0 0.0\n"
                + "[steve] at nether 1.5 70.0 -3.0 90.0 45.0\n[steve] \u00a7aTeleporting to home...\n"), out);
    }

    @Test
    void eachCommandAsksForAName() throws Exception {
        // endsWith checks the three replies, their order and their exact wording.
        assertTrue(run("world", "steve /sethome", "steve /home", "steve /delhome").endsWith("[steve] \u00a7cPlease enter a name for your home.\n"
                + "[steve] \u00a7cPlease enter the name of the home you want to teleport to.\n"
                + "[steve] \u00a7cPlease specifiy which home you would like to delete.\n"));
    }

    @Test
    void setHomeKeepsATakenName() throws Exception {
        String out = run("world", "steve /sethome base", "steve tp world 5 5 5 0 0", "steve /sethome base", "steve /home base");
        // The second /sethome comes after moving to 5 5 5. /home still lands at 0 64 0, so the
        // first position was kept.
        assertTrue(out.contains("[steve] \u00a7cYou already have a home with that name set.\n[steve] at world 0.0 64.0 0.0 0.0 0.0\n"));
    }

    @Test
    void homeInAWorldNoLongerLoaded() throws Exception {
        run("world nether", "steve tp nether 0 64 0 0 0", "steve /sethome far");
        // The second run loads only world, so the nether home saved by the first run points at a
        // world that is not loaded.
        assertTrue(run("world", "steve /home far").endsWith("[steve] \u00a7cThe world for this home no longer exists.\n"));
    }

    @Test
    void delHomeDeletesOnlyAnExistingHome() throws Exception {
        // Both the repeated /delhome and /home report the name missing, so the delete removed it
        // for good.
        String out = run("world", "steve /sethome base", "steve /delhome base", "steve /delhome base", "steve /home base");
        assertTrue(out.endsWith("[steve] \u00a7aHome deleted successfully!\n[steve] \u00a7cYou do not have a home with that name set.\n"
                + "[steve] \u00a7cYou do not have a home with that name set.\n"));
    }

    @Test
    void homesListsOnlyThePlayersOwn() throws Exception {
        String out = run("world", "steve /sethome base", "steve /sethome mine", "steve /homes", "alex /homes");
        // steve's two homes never show up for alex, and steve's come back in the order base, mine.
        assertTrue(out.endsWith("[steve] \u00a7eYour homes: base, mine\n[alex] \u00a7cYou have not set any homes.\n"));
    }

    @Test
    void tabCompletesHomeNamesAtTheFirstArgumentOnly() throws Exception {
        // A trailing space yields an empty last argument, because StandInServer splits with limit
        // -1. "/sethome " and "/home b" both list all of steve's homes, so "b" filters nothing
        // here. "/delhome base " is at its second argument, and "/homes " offers nothing. alex's
        // "other" never appears.
        String out = run("world", "steve /sethome base", "steve /sethome mine", "alex /sethome other",
                "steve tab /sethome ", "steve tab /home b", "steve tab /delhome base ", "steve tab /homes ");
        assertTrue(out.endsWith("[steve] [base, mine]\n[steve] [base, mine]\n[steve] []\n[steve] []\n"));
    }

    @Test
    void consoleIsRefused() throws Exception {
        String refused = "[console] You must be a player to use this command.\n";
        // All four commands give the console the same uncoloured refusal.
        assertTrue(run("world", "console /sethome a", "console /home a", "console /delhome a", "console /homes").endsWith(refused.repeat(4)));
    }

    @Test
    void editedMessageIsKeptAndColouredAtTheNextEnable() throws Exception {
        // A run with no commands makes the plug-in write its default messages, which the replace
        // below must find.
        run("world");
        // "&L" checks that upper-case codes are translated and lower-cased, and "& " that an
        // ampersand before no code is kept.
        Files.writeString(config, Files.readString(config).replace("'&aHome set successfully!'", "'&bSaved &Lnow & then'"));
        assertTrue(run("world", "steve /sethome base").endsWith("[steve] \u00a7bSaved \u00a7lnow & then\n"));
        // The next enable must not overwrite the edited message with its default.
        assertTrue(Files.readString(config).contains("sethome: '&bSaved &Lnow & then'"));
    }

    @Test
    void eachCommandClosesThePreviousConnectionAndDisableTheLast() throws Exception {
        // The server is built without calling run, so the connection opened on enable can be read
        // before any command.
        StandInServer server = new StandInServer(folder, new PrintStream(new ByteArrayOutputStream()), "world");
        Field field = MultipleHomes.class.getDeclaredField("connection");
        field.setAccessible(true);
        Connection opened = (Connection) field.get(server.plugin);
        server.run(new StringReader("steve /homes"));
        // The command must close the connection opened on enable when it opens its own.
        assertTrue(opened.isClosed());
        // The last connection must be closed by onDisable, which run calls at the end of input.
        assertTrue(((Connection) field.get(server.plugin)).isClosed());
    }
}

/*
 * Drives the plug-in end to end. Each test gets a fresh temporary folder, a config.yml holding
 * only a cooldown, and a stub Server whose loop runs on a separate thread while the test thread
 * types lines into it. Answers come later, because commands run on that loop and database work
 * runs on the plug-in's own thread, so run polls the sender's messages rather than reading them at
 * once. start and stop must alternate, since stop ends the loop and joins its thread.
 */
package com.miledex.redeemCode;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads the plug-in into the stand-in server and types commands as players and the console do
class RedeemCodeTest {
    @TempDir
    File dir;
    Server server;
    Thread mainThread;

    @BeforeEach
    void start() throws Exception {
        // Most tests run with no cooldown, so redeems made back to back are not refused.
        start(0);
    }

    void start(int cooldown) throws Exception {
        new File(dir, "plugins/RedeemCode").mkdirs();
        // The file is in place before load, so the plug-in's first read of config.yml sees this
        // cooldown.
        Files.writeString(new File(dir, "plugins/RedeemCode/config.yml").toPath(), "cooldown: " + cooldown);
        // The test class loader finds plugin.yml and the main class on the test class path.
        server = new Server(dir, getClass().getClassLoader());
        server.load();
        // load ran on the test thread; from here the command loop runs on mainThread until stop.
        mainThread = new Thread(server);
        mainThread.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.submit("stop");
        mainThread.join();
    }

    // Runs a line as a player (or the console when who is null) and waits for an answer that contains the text
    void run(String who, String line, String expected) throws Exception {
        CommandSender sender = who == null ? server.console : server.player(who);
        // Cleared before submitting, so an answer to an earlier line cannot satisfy this wait.
        sender.messages.clear();
        server.submit(who == null ? line : who + ": " + line);
        // Checks every 20 ms for up to 250 rounds, about five seconds, and stops at the first
        // message that contains expected.
        for (int i = 0; i < 250 && sender.messages.stream().noneMatch(m -> m.contains(expected)); i++) {
            Thread.sleep(20);
        }
        assertTrue(sender.messages.stream().anyMatch(m -> m.contains(expected)), expected + " not in " + sender.messages);
    }

    @Test
    void enableWritesFilesAndRegistersCommands() throws Exception {
        run(null, "redeemcode", "Admin Help");
        run(null, "redeem WELCOME", "Only players can redeem codes.");
        assertEquals(Set.of("config.yml", "lang.yml", "codes.yml", "data.db"), Set.of(new File(dir, "plugins/RedeemCode").list()));
    }

    @Test
    void redeemGivesRewardsOnce() throws Exception {
        run("Steve", "redeem welcome", "Code redeemed successfully!");
        assertTrue(server.player("Steve").messages.contains("[RedeemCode] Welcome, Steve! Enjoy your diamond."));
        // The plug-in does not declare give, so the stub server only answers the console with ran
        // / and the line, which shows the reward command was dispatched as the console.
        assertTrue(server.console.messages.contains("ran /give Steve diamond 1"));
        // WELCOME and welcome count as the same code.
        run("Steve", "redeem WELCOME", "You have already redeemed this code.");
    }

    @Test
    void reloadRereadsCodesAndInfoShowsThem() throws Exception {
        // codes.yml is replaced on disk, so EXTRA can be found only once reload rereads the file.
        Files.writeString(new File(dir, "plugins/RedeemCode/codes.yml").toPath(),
                "codes:\n  EXTRA:\n    max-global-uses: 3\n    rewards:\n      commands: [say hi]\n");
        run(null, "redeemcode reload", "Configuration files reloaded.");
        run(null, "redeemcode info extra", "Max Global Uses: 3");
        assertTrue(server.console.messages.contains("[RedeemCode]  - say hi"));
    }

    @Test
    void createAndAddcmdMakeARedeemableCode() throws Exception {
        run(null, "redeemcode create new", "Successfully created basic code: NEW");
        assertTrue(Files.readString(new File(dir, "plugins/RedeemCode/codes.yml").toPath()).contains("NEW:"));
        run(null, "redeemcode addcmd new say hi %player%", "Added command to NEW: say hi %player%");
        run("Steve", "redeem new", "You redeemed NEW!");
        assertTrue(server.console.messages.contains("ran /say hi Steve"));
    }

    @Test
    void resetLetsThePlayerRedeemAgainAcrossRestarts() throws Exception {
        run("Steve", "redeem welcome", "Code redeemed successfully!");
        // Restarting over the same folder shows that the redemption survives in data.db.
        stop();
        start();
        run("Steve", "redeem welcome", "You have already redeemed this code.");
        run(null, "redeemcode reset Steve welcome", "Reset code WELCOME for Steve.");
        run("Steve", "redeem welcome", "Code redeemed successfully!");
    }

    @Test
    void helpAndTabCompletion() throws Exception {
        run(null, "redeemcode unknown", "/redeemcode reset <player> <code> - Resets player usage");
        // A trailing Tab makes the stub print the completions joined by spaces.
        run(null, "redeemcode \t", "reload info create addcmd reset");
        // The space before the Tab leaves an empty last argument, so the completions are for the
        // code.
        run(null, "redeemcode reset Steve \t", "WELCOME FIRST VIP");
    }

    @Test
    void redeemRules() throws Exception {
        run("Steve", "redeem", "Usage: /redeem <code>");
        run("Steve", "redeem nope", "That code does not exist.");
        run("Steve", "redeem vip", "You do not have permission to redeem this code.");
        run("Alex", "redeem first", "Code redeemed successfully!");
        run("Bob", "redeem first", "This code has reached its maximum number of uses.");
        run(null, "redeemcode reset Alex first", "Reset code");
        // Queued without waiting, so Bob's redeem is dispatched before Steve's and is expected to
        // take the use that the reset freed.
        server.submit("Bob: redeem first");
        run("Steve", "redeem first", "This code has reached its maximum number of uses.");
    }

    @Test
    void cooldownBetweenRedeems() throws Exception {
        stop();
        start(5);
        run("Steve", "redeem welcome", "Code redeemed successfully!");
        // The cooldown holds across codes: a different code right after a redeem still gets Please
        // wait.
        run("Steve", "redeem first", "Please wait");
    }

    @Test
    void adminErrors() throws Exception {
        // Steve is not op, and the stub grants permissions only to ops.
        run("Steve", "redeemcode reload", "You do not have permission to use this command.");
        run(null, "redeemcode reset Steve welcome", "Steve has not redeemed that code.");
        run(null, "redeemcode create welcome", "Code already exists!");
        run(null, "redeemcode addcmd nope say hi", "Code does not exist!");
        run(null, "redeemcode info nope", "Code 'NOPE' does not exist.");
    }
}

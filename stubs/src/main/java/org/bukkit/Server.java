// Paper/Bukkit stand-in: a console server that loads one plug-in jar, runs the
// commands typed on standard input on its main thread and prints every message sent back.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Server implements Runnable {
    public final CommandSender console = new CommandSender("CONSOLE", true);
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final File folder;
    private final ClassLoader loader;
    private JavaPlugin plugin;
    private boolean running = true;

    public Server(File folder, ClassLoader loader) {
        this.folder = folder;
        this.loader = loader;
    }

    // java -jar <this jar> <plug-in jar>
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}));
        server.load();
        Thread input = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server::submit);
            // The end of input stops the server a second later, once answers still on their way are printed
            LockSupport.parkNanos(1_000_000_000L);
            server.submit("stop");
        });
        input.setDaemon(true);
        input.start();
        server.run();
    }

    // Reads plugin.yml, registers its commands, then creates and enables its main class
    public void load() throws ReflectiveOperationException {
        Bukkit.server = this;
        YamlConfiguration description = YamlConfiguration.loadConfiguration(
                new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        // Only command names are read from plugin.yml; permission, alias and usage entries are
        // ignored, so no permission check happens before the executor, unlike Bukkit.
        description.getConfigurationSection("commands").getKeys(false).forEach(name -> commands.put(name, new Command()));
        plugin = (JavaPlugin) loader.loadClass(description.getString("main", "")).getDeclaredConstructor().newInstance();
        String name = description.getString("name", "");
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    // The main thread: runs typed lines and scheduled tasks in turn until stop
    @Override
    public void run() {
        try {
            while (running) {
                Runnable task = tasks.take();
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException ignored) {
        }
        plugin.onDisable();
    }

    // A typed line: "NAME: COMMAND" runs as that player, "op NAME", "stop", anything else as the console
    public void submit(String line) {
        tasks.add(() -> {
            if (line.equals("stop")) {
                running = false;
            } else if (line.startsWith("op ")) {
                player(line.substring(3)).op = true;
            } else if (line.matches("\\w+: .*")) {
                dispatchCommand(player(line.substring(0, line.indexOf(':'))), line.substring(line.indexOf(':') + 2));
            } else if (!line.isBlank()) {
                dispatchCommand(console, line);
            }
        });
    }

    // A line that ends in a Tab character prints the completions of the text before it
    public boolean dispatchCommand(CommandSender sender, String line) {
        boolean tab = line.endsWith("\t");
        String[] words = line.replaceFirst("^/", "").replaceFirst("\t$", "").split(" ", tab ? -1 : 0);
        Command command = commands.get(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            // An undeclared command is not run; the sender only gets "ran /" and the line, unlike
            // Bukkit, which runs server commands such as give.
            sender.sendMessage(Component.text("ran /" + line));
            return false;
        }
        if (tab) {
            sender.sendMessage(Component.text(String.join(" ", command.getExecutor().onTabComplete(sender, command, words[0], args))));
            return true;
        }
        // A false result sends no usage message, unlike Bukkit, which then sends the command's
        // usage.
        return command.getExecutor().onCommand(sender, command, words[0], args);
    }

    public Player player(String name) { return players.computeIfAbsent(name, Player::new); }
    public OfflinePlayer getOfflinePlayer(String name) { return players.getOrDefault(name, new Player(name)); }
    public Command getCommand(String name) { return commands.get(name); }

    // The scheduler runs tasks on the main thread
    public Server getScheduler() { return this; }
    public void runTask(JavaPlugin plugin, Runnable task) { tasks.add(task); }
}

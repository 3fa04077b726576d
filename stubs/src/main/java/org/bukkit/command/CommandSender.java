// Paper/Bukkit stand-in: whoever runs a command; prints each message sent to it
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSender {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public boolean op;
    private final String name;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }

    // An op has every permission, anyone else none
    public boolean hasPermission(String permission) { return op; }

    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }
}

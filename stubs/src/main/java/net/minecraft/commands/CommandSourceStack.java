// Stand-in for Minecraft's CommandSourceStack: who a command runs as (the stand-in only runs as the server).
package net.minecraft.commands;

public class CommandSourceStack {
}

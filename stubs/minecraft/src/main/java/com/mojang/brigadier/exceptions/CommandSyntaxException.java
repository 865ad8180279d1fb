// Stand-in for Mojang's Brigadier (com.mojang.brigadier), which no registry here serves: only the members MSU calls.
package com.mojang.brigadier.exceptions;

/** Thrown for input the command tree does not accept: an unknown word or a bad argument. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}

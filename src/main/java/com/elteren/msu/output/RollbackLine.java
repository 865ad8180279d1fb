/*
 * Output line holding a rollback message; plain rendering prints it unchanged.
 */
package com.elteren.msu.output;

record RollbackLine(String message) implements MsuOutputLine {
}

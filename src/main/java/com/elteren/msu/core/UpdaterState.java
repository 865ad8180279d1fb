/*
 * Synchronized record of the updater's current operation, the latest check, stage, error and
 * automation messages, and a rolling log of timestamped lines. Every public method locks the
 * instance. begin and then finish or fail bracket one operation at a time. snapshot copies every
 * field into a plain Snapshot for readers such as the debug report.
 */
package com.elteren.msu.core;

import com.elteren.msu.UpdateTargetId;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class UpdaterState {
	/**
	 * The log holds at most this many lines; add drops the oldest lines beyond it.
	 */
	private static final int MAX_MESSAGES = 80;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	private final ArrayDeque<String> messages = new ArrayDeque<>();
	/**
	 * "idle" is the marker begin tests for to decide that no operation is running.
	 */
	private String operation = "idle";
	private String lastCheck = "";
	private String lastStage = "";
	private String lastError = "";
	private String lastAction = "";
	private String lastTarget = "";
	private String lastTrigger = "";
	private String lastAutomationDecision = "";

	/**
	 * Marks the start of an operation. Returns {@code false} if another operation is
	 * already running.
	 */
	public synchronized boolean begin(String operation) {
		// Any other value means an operation is running, so a second begin returns false without
		// changing state.
		if (!"idle".equals(this.operation)) {
			return false;
		}
		this.operation = operation;
		// Clearing lastError here means an error is reported only until the next operation starts.
		this.lastError = "";
		this.add("Started " + operation + ".");
		return true;
	}

	/**
	 * finish and fail both return to "idle"; only fail sets lastError.
	 */
	public synchronized void finish(String message) {
		this.operation = "idle";
		this.add(message);
	}

	public synchronized void fail(String message) {
		this.operation = "idle";
		this.lastError = message;
		this.add(message);
	}

	public synchronized void info(String message) {
		this.add(message);
	}

	public synchronized void checked(String message) {
		this.lastCheck = message;
		this.add(message);
	}

	public synchronized void staged(String message) {
		this.lastStage = message;
		this.add(message);
	}

	public synchronized void operation(UpdateAction action, UpdateTargetId target, UpdateTrigger trigger) {
		this.lastAction = action.name().toLowerCase(Locale.ROOT);
		this.lastTarget = target.commandName();
		this.lastTrigger = trigger.name().toLowerCase(Locale.ROOT);
	}

	public synchronized void automationDecision(String message) {
		this.lastAutomationDecision = message;
		this.add(message);
	}

	public synchronized Snapshot snapshot() {
		Snapshot s = new Snapshot();
		s.operation = this.operation;
		s.lastCheck = this.lastCheck;
		s.lastStage = this.lastStage;
		s.lastError = this.lastError;
		s.lastAction = this.lastAction;
		s.lastTarget = this.lastTarget;
		s.lastTrigger = this.lastTrigger;
		s.lastAutomationDecision = this.lastAutomationDecision;
		// The deque is copied into a new list, so the snapshot does not change as later messages
		// arrive.
		s.messages = new ArrayList<>(this.messages);
		return s;
	}

	private void add(String message) {
		// Each line is prefixed with local wall-clock time, for example "[14:03:09] Started
		// check.".
		String line = "[" + TIME.format(LocalDateTime.now()) + "] " + message;
		this.messages.addLast(line);
		// With 80 lines held, adding an 81st removes the first, which keeps the newest 80.
		while (this.messages.size() > MAX_MESSAGES) {
			this.messages.removeFirst();
		}
	}

	/**
	 * Mutable holder with public fields, filled once by snapshot().
	 */
	public static final class Snapshot {
		public String operation;
		public String lastCheck;
		public String lastStage;
		public String lastError;
		public String lastAction;
		public String lastTarget;
		public String lastTrigger;
		public String lastAutomationDecision;
		public List<String> messages;
	}
}

package com.elteren.msu.plan;

import java.io.IOException;

/**
 * Thrown when a rollback is refused.
 */
public final class MsuRollbackRefusedException extends IOException {
	/**
	 * As an IOException, it passes through methods that declare only IOException.
	 */
	public MsuRollbackRefusedException(String message) {
		super(message);
	}
}

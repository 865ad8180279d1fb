/*
 * Extra typed data a check result can carry, limited by the sealed interface to a server update
 * result with optional mod readiness, or mod readiness alone.
 */
package com.elteren.msu.core;

import com.elteren.msu.ManagedModReadiness;
import com.elteren.msu.target.server.ServerUpdater;

public sealed interface CheckAttachment permits CheckAttachment.ModCheckAttachment, CheckAttachment.ServerCheckAttachment {
    record ServerCheckAttachment(ServerUpdater.Result result, ManagedModReadiness.Readiness modReadiness) implements CheckAttachment {
        /**
         * Leaves modReadiness null when only the server result is known.
         */
        public ServerCheckAttachment(ServerUpdater.Result result) { this(result, null); }
    }

    record ModCheckAttachment(ManagedModReadiness.Readiness readiness) implements CheckAttachment {
    }
}

/*
 * Immutable snapshot of rollback state. It covers the last boot and its game and loader versions,
 * pending boot verification and rollback details, the last apply's backup and source, and the
 * available backup ids.
 */
package com.elteren.msu.plan;

import java.util.List;

public record RollbackStatus(
        boolean bootSuccessRecorded,
        String lastBootAt,
        String minecraftVersion,
        String fabricLoaderVersion,
        boolean pendingBootVerification,
        String pendingBootDetail,
        String pendingBackupId,
        String pendingSourceName,
        String pendingSourceVersion,
        boolean rollbackAvailable,
        boolean pendingRollback,
        String pendingRollbackBackupId,
        String lastApplyBackupId,
        String lastApplySourceName,
        String lastApplySourceVersion,
        List<String> backupIds) {
}

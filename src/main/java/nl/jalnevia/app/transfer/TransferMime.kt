/*
 * Holds the MIME type string for profile transfers, compiled into the JVM class TransferStateKt.
 */
@file:JvmName("TransferStateKt")

package nl.jalnevia.app.transfer

const val TRANSFER_MIME = "application/x-jalnevia-profile"

/*
 * Possible states of a share link, with no data attached to them.
 */
package de.norvivio.bauleiter.ui

enum class ShareLinkStatus { Active, Expired, Revoked }

/*
 * Exception type with no constructor arguments whose message is always the fixed text "No
 * company".
 */
package de.norvivio.bauleiter.firestore

class NoCompanyException : Exception("No company")

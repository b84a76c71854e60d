/*
 * Holds an optional MigrationDialog action and whether the result was positive.
 */
package app.migration.dialog

data class PromoResult(val action: MigrationDialog.Action?, val positive: Boolean)

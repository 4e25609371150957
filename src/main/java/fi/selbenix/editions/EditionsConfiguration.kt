/*
 * Pairs a scale with the storage option that editions are kept under.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption

data class EditionsConfiguration(val scale: Float, val storageOption: StorageOption)

// Replacement of the outside library fi.selbenix.common: AppdataNetworking over a URLDownloadQueue.
package fi.selbenix.common.networking

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownloadQueue

class AppdataNetworkingImpl(context: Context) : URLDownloadQueue("appdata", context), AppdataNetworking

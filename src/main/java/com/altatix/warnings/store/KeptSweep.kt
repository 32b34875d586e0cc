package com.altatix.warnings.store

import com.altatix.client.response.WarningSweepResponse

/** Everything kept per swept file: the sweep and its proposed [KeptFix]es, by key. */
data class KeptSweep(val sweep: WarningSweepResponse, val fixes: Map<String, KeptFix> = emptyMap())

// Stand-in for Google Fit's DataReadResponse: the data sets and buckets a history read returns.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet

class DataReadResponse internal constructor(val dataSets: List<DataSet>, val buckets: List<Bucket>)

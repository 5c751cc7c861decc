/*
 * Names a mutable list of JobCardDataItem entries as its own type.
 */
package com.dalmeren.hm.model

import java.util.ArrayList

class JobCardData : ArrayList<JobCardDataItem>()

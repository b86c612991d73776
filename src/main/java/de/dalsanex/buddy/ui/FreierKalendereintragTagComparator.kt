/*
 * Orders FreierKalendereintrag records by ascending geplanterTag, with equal days left tied.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.FreierKalendereintrag

private val FreierKalendereintragTagComparator = compareBy<FreierKalendereintrag> { it.geplanterTag }

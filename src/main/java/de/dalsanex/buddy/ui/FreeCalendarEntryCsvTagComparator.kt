/*
 * Sorts free calendar entries ascending by geplanterTag, leaving equal days tied.
 */
package de.dalsanex.buddy.ui

import de.dalsanex.buddy.data.FreierKalendereintrag

private val FreeCalendarEntryCsvTagComparator = compareBy<FreierKalendereintrag> { it.geplanterTag }

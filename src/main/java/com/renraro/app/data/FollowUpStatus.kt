/*
 * Follow-up states, stored by name as strings in the status column.
 */
package com.renraro.app.data

enum class FollowUpStatus { SCHEDULED, ANSWERED, CANCELLED }

/*
 * Suspends while AnnouncementStore refreshes its announcements using the given Android context.
 */
package ru.zendevia.app.ui

import android.content.Context

import ru.zendevia.app.data.AnnouncementStore

internal suspend fun refreshAnnouncements(context: Context) {
    AnnouncementStore.refresh(context)
}

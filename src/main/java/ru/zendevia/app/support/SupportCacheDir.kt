/*
 * The one folder of the support cache: ticket snapshots, the outbox and attachment copies live
 * under it, and SupportDrafts.clearAll deletes it whole.
 */
package ru.zendevia.app.support

import android.content.Context
import java.io.File

/** Кэш поддержки: `<cacheDir>/support` приложения. */
fun supportCacheDir(context: Context): File = File(context.applicationContext.cacheDir, "support")

/** То же, что [supportCacheDir], вызовом на контексте. */
@JvmName("supportCacheDirOf")
fun Context.supportCacheDir(): File = supportCacheDir(this)

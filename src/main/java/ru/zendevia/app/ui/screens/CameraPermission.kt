/*
 * Camera permission checks for the screenshot capture: whether it is held, and whether the system
 * would still explain it before asking again.
 */
package ru.zendevia.app.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Доступ к камере уже выдан. */
fun Context.cameraGranted(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * The system would show its rationale, so the permission dialog can still be asked for. False
 * after a denial with "don't ask again", where only the app's settings can grant it.
 */
fun Context.shouldShowRationale(): Boolean =
    this is Activity && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)

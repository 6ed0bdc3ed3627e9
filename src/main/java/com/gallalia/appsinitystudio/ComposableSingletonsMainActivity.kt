package com.gallalia.appsinitystudio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.gallalia.appsinitystudio.ui.theme.AppsinityStudioTheme

/**
 * Each field is built once, when the object is first used, so every caller gets the same lambda
 * instance. The fields are var, so this holds only until one is reassigned.
 */
internal object ComposableSingletonsMainActivity {
  internal var `lambda-1`: @Composable () -> Unit = {
    StudioApp()
  }

  internal var `lambda-2`: @Composable () -> Unit = {
    Surface(modifier = Modifier.fillMaxSize(), color =
        MaterialTheme.colorScheme.background) {
      // This reads the `lambda-1` field each time it runs, so reassigning that field changes what
      // the surface shows.
      `lambda-1`()
    }
  }

  // Always dark theme, dynamic colour off.
  internal var `lambda-3`: @Composable () -> Unit = {
    AppsinityStudioTheme(true, false) { `lambda-2`() }
  }

  internal var `lambda-4`: @Composable () -> Unit = {
    Text("Email address")
  }

  internal var `lambda-5`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Email, null)
  }

  internal var `lambda-6`: @Composable () -> Unit = {
    Text("Password")
  }

  internal var `lambda-7`: @Composable () -> Unit = {
    Icon(Icons.Outlined.VerifiedUser, null)
  }

  internal var `lambda-8`: @Composable RowScope.() -> Unit = {
    Text(text = "Forgot password?", color = Color(0xFFD8C9FF))
  }

  internal var `lambda-9`: @Composable () -> Unit = {
    Text("Search apps")
  }

  internal var `lambda-10`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, null)
  }

  internal var `lambda-11`: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "No apps found", body =
        "Apps from games where developerUid matches your account will appear here.")
  }

  internal var `lambda-12`: @Composable RowScope.() -> Unit = {
    Text("Back")
  }

  internal var `lambda-13`: @Composable RowScope.() -> Unit = {
    Text("Refresh")
  }

  internal var `lambda-14`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Reviews", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.headlineSmall)
  }

  internal var `lambda-15`: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "No reviews loaded", body =
        "Open an app from Home to see ratings and reviews.")
  }

  internal var `lambda-16`: @Composable RowScope.() -> Unit = {
    Text("Log out")
  }

  internal var `lambda-17`: @Composable () -> Unit = {
    Text("7 days")
  }

  internal var `lambda-18`: @Composable () -> Unit = {
    Text("30 days")
  }

  internal var `lambda-19`: @Composable () -> Unit = {
    Text("90 days")
  }

  internal var `lambda-20`: @Composable RowScope.() -> Unit = {
    Text("Back to Home")
  }
}

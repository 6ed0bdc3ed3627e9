/*
 * Keeps the app's fixed pieces of Compose UI as lambdas in one singleton. The root chain works
 * like this: themedApp wraps appSurface in a dark theme, and appSurface wraps app in a full-screen
 * background surface. The rest are labels, icons and empty-list messages for other code to pass
 * into slots. Each piece is a mutable field that is read when it is invoked, so assigning a new
 * lambda changes every later composition that calls it.
 */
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
 * The fields are internal vars shared across the module, so a reassignment is seen by every
 * caller, not only one screen.
 */
internal object ComposableSingletonsMainActivity {
  internal var app: @Composable () -> Unit = {
    StudioApp()
  }

  internal var appSurface: @Composable () -> Unit = {
    Surface(modifier = Modifier.fillMaxSize(), color =
        MaterialTheme.colorScheme.background) {
      // This reads the `app` field each time it runs, so reassigning that field changes what
      // the surface shows.
      app()
    }
  }

  // Always dark theme, dynamic colour off.
  internal var themedApp: @Composable () -> Unit = {
    AppsinityStudioTheme(true, false) { appSurface() }
  }

  internal var emailLabel: @Composable () -> Unit = {
    Text("Email address")
  }

  /**
   * Passing null as the content description leaves this icon without spoken text for accessibility
   * services.
   */
  internal var emailIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Email, null)
  }

  internal var passwordLabel: @Composable () -> Unit = {
    Text("Password")
  }

  internal var passwordIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.VerifiedUser, null)
  }

  /**
   * The RowScope receiver lets this go straight into slots whose content runs in a row, such as
   * button content; its colour is fixed and does not follow the theme.
   */
  internal var forgotPasswordText: @Composable RowScope.() -> Unit = {
    Text(text = "Forgot password?", color = Color(0xFFD8C9FF))
  }

  internal var searchLabel: @Composable () -> Unit = {
    Text("Search apps")
  }

  internal var searchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, null)
  }

  /**
   * The LazyItemScope receiver lets this be passed as the content of a single lazy list item.
   */
  internal var noAppsFound: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "No apps found", body =
        "Apps from games where developerUid matches your account will appear here.")
  }

  internal var backText: @Composable RowScope.() -> Unit = {
    Text("Back")
  }

  internal var refreshText: @Composable RowScope.() -> Unit = {
    Text("Refresh")
  }

  internal var reviewsHeading: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Reviews", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.headlineSmall)
  }

  internal var noReviewsLoaded: @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "No reviews loaded", body =
        "Open an app from Home to see ratings and reviews.")
  }

  internal var logOutText: @Composable RowScope.() -> Unit = {
    Text("Log out")
  }

  /**
   * Each of these three range labels holds only text, with no value or click handling of its own.
   */
  internal var sevenDaysLabel: @Composable () -> Unit = {
    Text("7 days")
  }

  internal var thirtyDaysLabel: @Composable () -> Unit = {
    Text("30 days")
  }

  internal var ninetyDaysLabel: @Composable () -> Unit = {
    Text("90 days")
  }

  internal var backToHomeText: @Composable RowScope.() -> Unit = {
    Text("Back to Home")
  }
}

/*
 * Draws the whole Studio client in Compose from one state object. The activity hands its content
 * to a themed root, and StudioApp collects StudioViewModel's uiState and shows either the sign-in
 * form or a scaffold with one bottom-bar item per StudioTab. Every screen takes the same state
 * snapshot and sends user actions back as view model calls such as signIn, selectTab, openGame,
 * updateQuery, updateProfile and signOut. The screens hold no data of their own except text-field
 * drafts and the analytics day range. Analytics and Reviews both read state.dashboard, so they
 * show nothing until an app has been opened.
 */
package com.gallalia.appsinitystudio

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletonsMainActivity.themedApp)
    }
}

/**
 * viewModel() with no arguments scopes the model to the activity, so it survives configuration
 * changes, and tests can fetch the same instance through ViewModelProvider. collectAsState
 * recomposes this tree on every new uiState value.
 */
@Composable
fun StudioApp(viewModel: StudioViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    // Signed-out users get only the sign-in form, with no bottom bar. That is why no "Home" text
    // exists before sign-in.
    if (!state.signedIn) {
        SignInScreen(state, viewModel)
        return
    }
    Scaffold(bottomBar = {
        NavigationBar {
            // Items follow the enum's declaration order. Because selection compares each entry
            // with state.tab, exactly one item is highlighted.
            StudioTab.entries.forEach { tab ->
                NavigationBarItem(
                    selected = state.tab == tab,
                    onClick = { viewModel.selectTab(tab) },
                    icon = {},
                    label = { Text(tab.label) }
                )
            }
        }
    }) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Status sits above the tab body, so the loading bar and error text appear whichever
            // tab is open.
            Status(state)
            // The when is exhaustive over StudioTab, so adding an entry to the enum requires a
            // branch here.
            when (state.tab) {
                StudioTab.Home -> HomeTab(state, viewModel)
                StudioTab.Analytics -> AnalyticsTab(state, viewModel)
                StudioTab.Reviews -> ReviewsTab(state)
                StudioTab.Account -> AccountTab(state, viewModel)
            }
        }
    }
}

@Composable
fun EmptyState(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Heading(title)
        Text(body, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun Status(state: StudioUiState) {
    // Both parts can show together. A blank or whitespace-only error hides the error text.
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun SignInScreen(state: StudioUiState, viewModel: StudioViewModel) {
    val context = LocalContext.current
    // rememberSaveable keeps both drafts, the password included, in the saved instance state
    // across recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.studio_wordmark), contentDescription = stringResource(R.string.app_name))
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = ComposableSingletonsMainActivity.emailLabel,
            leadingIcon = ComposableSingletonsMainActivity.emailIcon
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = ComposableSingletonsMainActivity.passwordLabel,
            leadingIcon = ComposableSingletonsMainActivity.passwordIcon,
            visualTransformation = PasswordVisualTransformation()
        )
        // The button is disabled while loading, so a second sign-in cannot start before the first
        // one finishes.
        Button(onClick = { viewModel.signIn(email, password) }, Modifier.fillMaxWidth(), enabled = !state.loading) {
            Text("Sign in")
        }
        // replaceFirst changes only the first "://api." it finds. A base without that host prefix
        // is used unchanged before "/reset-password" is appended.
        TextButton(
            onClick = {
                // The Studio site is the API host without its "api." prefix.
                val site = studioApiBase().replaceFirst("://api.", "://")
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$site/reset-password")))
            },
            content = ComposableSingletonsMainActivity.forgotPasswordText
        )
        // Status is repeated here because the early return in StudioApp skips the scaffold that
        // normally shows it.
        Status(state)
    }
}

@Composable
private fun HomeTab(state: StudioUiState, viewModel: StudioViewModel) {
    // Restriction is checked before approval, so an account that is both banned and pending shows
    // the restricted message.
    when {
        state.accountRestricted ->
            EmptyState("Account restricted", "This developer account is banned, so its apps are hidden.")
        state.approvalPending ->
            EmptyState("Approval pending", "Your developer account is waiting for approval.")
        else -> {
            // The field writes every edit through updateQuery. The list below shows
            // state.visibleGames, so filtering happens wherever that property is derived, not in
            // this composable.
            OutlinedTextField(
                state.query, viewModel::updateQuery, Modifier.fillMaxWidth(), singleLine = true,
                label = ComposableSingletonsMainActivity.searchLabel,
                leadingIcon = ComposableSingletonsMainActivity.searchIcon
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items carry no explicit key, so they are identified by position. A tap passes
                // the game's id to openGame.
                items(state.visibleGames) { game -> GameCard(game) { viewModel.openGame(game.id) } }
                // The empty message is added as an extra item inside the same LazyColumn, so the
                // search field stays above it.
                if (state.visibleGames.isEmpty()) item(content = ComposableSingletonsMainActivity.noAppsFound)
            }
        }
    }
}

@Composable
private fun GameCard(game: StudioGame, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(game.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("${game.platform} · ${game.category} · ${game.status}")
            Text(
                "${game.downloads.shortCount()} downloads · ${game.views.shortCount()} views · " +
                    "★ ${game.ratingAvg.shortCount()} (${game.ratingCount.shortCount()})"
            )
            // The reason line appears only for games flagged as restricted.
            if (game.isRestricted) Text("Restricted: ${game.restrictionReason}", color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun AnalyticsTab(state: StudioUiState, viewModel: StudioViewModel) {
    val dashboard = state.dashboard
    // With no app open, the tab shows a placeholder and a button that switches to Home. It returns
    // before the day-range state is created.
    if (dashboard == null) {
        EmptyState("No app open", "Open an app from Home to see its analytics.")
        Button(onClick = { viewModel.selectTab(StudioTab.Home) }, content = ComposableSingletonsMainActivity.backToHomeText)
        return
    }
    val game = dashboard.game
    // The range starts at 7 days, and rememberSaveable keeps the chosen range across recreation.
    var days by rememberSaveable { mutableIntStateOf(7) }
    // Labels sort as strings, which is chronological for zero-padded year-month-day labels.
    // takeLast then keeps the newest entries. With 10 days of data and a 7-day range, the 3 oldest
    // are dropped; with fewer days than the range, all are kept.
    val daily = dashboard.dailyStats.sortedBy { it.label }.takeLast(days)
    val ratingCount = daily.sumOf { it.ratingCount }
    // The rating is a weighted mean: summed ratingSum over summed ratingCount. For example, 22.0
    // over 5 ratings gives 4.4. With zero ratings it shows 0.0 instead of dividing by zero.
    val rating = if (ratingCount > 0) daily.sumOf { it.ratingSum } / ratingCount else 0.0
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Back calls closeGame. Refresh calls openGame again with the same id, so the
            // dashboard is reloaded rather than patched.
            Button(onClick = viewModel::closeGame, content = ComposableSingletonsMainActivity.backText)
            OutlinedButton(onClick = { viewModel.openGame(game.id) }, content = ComposableSingletonsMainActivity.refreshText)
        }
        Text(game.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // This line and the ones below are the game's all-time totals, unaffected by the chosen
        // day range.
        Text("Views: ${game.views.shortCount()} · Visits: ${game.visits.shortCount()}")
        Text("Downloads: ${game.downloads.shortCount()}")
        Text("Rating: ${game.ratingAvg.shortCount()} (${game.ratingCount.shortCount()} ratings)")
        Text("Favorites: ${game.favorites.shortCount()} · Impressions: ${game.impressions.shortCount()}")
        Text("Clickthroughs: ${game.clickthroughs.shortCount()}")
        Text("Donations: ${game.donations.shortCount()} · Earnings: ${game.earnings.shortCount()}")
        // Each breakdown prints its entries in the map's own iteration order.
        Breakdown("Devices", game.deviceBreakdown)
        Breakdown("Traffic sources", game.trafficSources)
        Breakdown("Countries", game.countryDownloads)
        Heading("Realtime")
        // Minute stats are listed in the order received, unlike the daily stats, which are sorted.
        dashboard.minuteStats.forEach { Text("${it.label}: ${it.visits.shortCount()} visits") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a chip sets days, which recomputes daily on the next recomposition. Only the
            // chip equal to days is shown as selected.
            listOf(
                7 to ComposableSingletonsMainActivity.sevenDaysLabel,
                30 to ComposableSingletonsMainActivity.thirtyDaysLabel,
                90 to ComposableSingletonsMainActivity.ninetyDaysLabel
            ).forEach { (range, label) -> FilterChip(selected = days == range, onClick = { days = range }, label = label) }
        }
        // These sums, and the rating above, cover only the days kept by takeLast.
        Text(
            "Range: ${daily.sumOf { it.downloads }.shortCount()} downloads · " +
                "${daily.sumOf { it.impression }.shortCount()} impressions · " +
                "${daily.sumOf { it.clickthroughs }.shortCount()} clickthroughs · " +
                "${daily.sumOf { it.favorite }.shortCount()} favorites · rating ${rating.shortCount()}"
        )
        // Per-day lines come out in ascending label order, oldest first.
        daily.forEach { Text("${it.label}: ${it.downloads.shortCount()} downloads") }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun Breakdown(title: String, values: Map<String, Long>) {
    Heading(title)
    // An empty map shows the heading alone.
    values.forEach { (key, value) -> Text("$key: ${value.shortCount()}") }
}

@Composable
private fun ReviewsTab(state: StudioUiState) {
    // With no dashboard the list is empty, so only the heading and the no-reviews item render.
    val reviews = state.dashboard?.reviews.orEmpty()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = ComposableSingletonsMainActivity.reviewsHeading)
        items(reviews) { review ->
            Column {
                Heading(review.userName)
                // asDate returns an empty string for a zero or negative time, which leaves the
                // line ending after the separator.
                Text("★ ${review.rating.shortCount()} · ${review.createdAt.asDate()}")
                Text(review.text)
            }
        }
        if (reviews.isEmpty()) item(content = ComposableSingletonsMainActivity.noReviewsLoaded)
    }
}

@Composable
private fun AccountTab(state: StudioUiState, viewModel: StudioViewModel) {
    // A null account falls back to a default StudioAccount, so every label still renders with the
    // default values.
    val account = state.account ?: StudioAccount()
    // Keying remember on account resets both drafts whenever a different account object arrives,
    // such as after a save. Plain remember does not keep drafts across recreation.
    var displayName by remember(account) { mutableStateOf(account.displayName) }
    var photoUrl by remember(account) { mutableStateOf(account.photoUrl) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each pair renders as "label: value", the exact text the UI tests look for.
        listOf(
            "Display name" to account.displayName,
            "Email" to account.email,
            "Username" to account.username,
            "Developer ID" to account.developerId,
            "Plan" to account.plan,
            "Subscription" to account.subscription,
            "Account type" to account.accountType,
            "Standing" to account.standing,
            "Verified" to if (account.verified) "yes" else "no",
            "Approval" to account.approvalStatus,
            "Ban status" to account.banStatus
        ).forEach { (label, value) -> Text("$label: $value") }
        Heading("Edit profile")
        OutlinedTextField(displayName, { displayName = it }, Modifier.fillMaxWidth(), label = { Text("Display name") })
        OutlinedTextField(photoUrl, { photoUrl = it }, Modifier.fillMaxWidth(), label = { Text("Photo URL") })
        // The account's current email is passed unchanged, so this form never edits the email.
        Button(onClick = { viewModel.updateProfile(displayName, photoUrl, account.email) }) { Text("Save profile") }
        OutlinedButton(onClick = viewModel::signOut, content = ComposableSingletonsMainActivity.logOutText)
    }
}

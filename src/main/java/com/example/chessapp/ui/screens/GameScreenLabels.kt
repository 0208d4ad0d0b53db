/*
 * Supplies the content lambdas for the game screen's glass buttons. Each lambda runs in a RowScope
 * and draws one localized string in fixed white. The labels fall into two groups: some use the
 * ambient default text style and the rest use titleMedium. Because each label is a val on an
 * object, callers share one lambda instance per label instead of building a new one at each call
 * site.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

// Shared label contents for the glass buttons on the game screen.
internal object GameScreenLabels {
    /**
     * Has no style argument, so it takes the default text style and renders smaller than the
     * titleMedium labels.
     */
    val resign: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.resign), color = Color.White)
    }

    /**
     * Reads back_to_menu, the full string; both short variants read back_to_menu_short instead.
     */
    val backToMenu: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.back_to_menu),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * This renders exactly like backToMenuShortLabelAlt. Both read back_to_menu_short with
     * titleMedium, so a style change must be made in both.
     */
    val backToMenuShortLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.back_to_menu_short),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Uses the same style as rematchDecline, so the two choices render alike when shown together.
     */
    val rematchAccept: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.rematch_accept),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    val rematchDecline: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.rematch_decline),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Like accept and decline, this relies on the default text style, so a theme change to that
     * style alters these labels only.
     */
    val chatButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_button), color = Color.White)
    }

    val accept: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.accept), color = Color.White)
    }

    val decline: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.decline), color = Color.White)
    }

    /**
     * The titleMedium style matches rematchOffer and the back-to-menu labels.
     */
    val playAgain: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.play_again),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    val rematchOffer: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.rematch_offer),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Although its output equals backToMenuShortLabel, it is a separate lambda instance, so the
     * two are not equal by reference.
     */
    val backToMenuShortLabelAlt: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.back_to_menu_short),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

}

/*
 * Shared Compose pieces for the dark glass look: a page scaffold, buttons, a card, a choice row,
 * the chess board with its piece glyphs, and the promotion and chat dialogs. Two image helpers
 * share one format: rememberImagePicker produces Base64 JPEG text and rememberImage decodes it
 * back. The chat dialog uses both, to send pictures and to show them. rememberPermissionRequester
 * checks permissions and explains them before asking the system.
 */
package com.example.chessapp.ui.components

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.*
import com.example.chessapp.ui.theme.*
import com.example.chessapp.viewmodel.ChatMessage
import java.io.ByteArrayOutputStream

/** A full-screen dark page: the title, then [content] in a scrolling column. */
@Composable
fun GlassScaffold(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Only the inner column scrolls, so the title stays in place.
    Column(Modifier.fillMaxSize().background(Color(0xFF101814)).padding(16.dp)) {
        Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(bottom = 12.dp))
        // The content sits in a vertical scroll, so any vertically scrolling list nested in it
        // needs a bounded height.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/**
 * The arguments map to Button's onClick, modifier, enabled, shape and colors in that order.
 */
@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    Button(onClick, modifier, enabled, RoundedCornerShape(uiCornerRadius),
        ButtonDefaults.buttonColors(containerColor = ChessGreen, contentColor = Color.White), content = content)

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // The glass background comes before the button's own drawing, and the border is a 1 dp
    // panelBorder stroke.
    OutlinedButton(onClick, modifier.glass(shape), enabled, shape,
        ButtonDefaults.outlinedButtonColors(contentColor = Color.White), border = BorderStroke(1.dp, panelBorder), content = content)
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // The border and padding come after glass, so the content sits 12 dp inside the bordered area.
    Column(modifier.glass(shape).border(1.dp, panelBorder, shape).padding(12.dp), Arrangement.spacedBy(8.dp), content = content)
}

/** One button per option, the [selected] one filled; scrolls sideways when the options do not fit. */
@Composable
fun <T> ChoiceRow(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // The choice is matched with ==, so if selected is not among the options, no button is filled.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (o in options) {
            if (o == selected) GlassButton({ onSelect(o) }) { Text(label(o)) }
            else GlassOutlinedButton({ onSelect(o) }) { Text(label(o)) }
        }
    }
}

/** The filled glyph, a white one under its black outline glyph (six code points lower) so it shows on light squares; U+FE0E keeps the pawn from turning into an emoji. */
@Composable
private fun PieceGlyph(type: PieceType, color: PieceColor, size: TextUnit) {
    // These are the filled chess symbols U+265A to U+265F, which are always drawn for both
    // colours.
    val glyph = when (type) {
        PieceType.KING -> "\u265A"; PieceType.QUEEN -> "\u265B"; PieceType.ROOK -> "\u265C"
        PieceType.BISHOP -> "\u265D"; PieceType.KNIGHT -> "\u265E"; PieceType.PAWN -> "\u265F\uFE0E"
    }
    val white = color == PieceColor.WHITE
    Box(contentAlignment = Alignment.Center) {
        Text(glyph, color = if (white) Color.White else Color.Black, fontSize = size)
        // glyph[0] drops the variation selector. For example, the king U+265A minus 6 gives
        // U+2654, and the pawn U+265F gives U+2659.
        if (white) Text("${glyph[0] - 6}", color = Color.Black, fontSize = size)
    }
}

/** An 8x8 board, rank 1 on top when [flipped] (Black at the bottom); squares take clicks only while [interactive]. */
@Composable
fun ChessBoardView(
    board: Board, selectedSquare: Int?, legalTargets: Set<Int>, checkedKingSquare: Int?, flipped: Boolean,
    onSquareClick: (Int) -> Unit, lastMove: Move?, interactive: Boolean,
) {
    Column(Modifier.fillMaxWidth().aspectRatio(1f).border(1.dp, panelBorder)) {
        for (row in 0 until 8) Row(Modifier.weight(1f)) {
            for (col in 0 until 8) {
                // Square numbers run 0 to 63, with sq / 8 as the row from the bottom and sq % 8 as
                // the column. Unflipped, row 0 col 0 gives 56 and row 7 col 0 gives 0. Flipped,
                // row 0 col 0 gives 7 and row 7 col 7 gives 56.
                val sq = if (flipped) row * 8 + 7 - col else (7 - row) * 8 + col
                // The first matching case wins: a checked king shows red even when it is selected
                // or part of the last move.
                val bg = when {
                    sq == checkedKingSquare -> Color(0xFFD9534F)
                    sq == selectedSquare -> Color(0xFFE8D86A)
                    sq == lastMove?.from || sq == lastMove?.to -> Color(0xFFB9C46A)
                    (sq / 8 + sq % 8) % 2 == 1 -> Color(0xFFE9E6D2)
                    else -> Color(0xFF6F9A68)
                }
                // When not interactive, no clickable modifier is added at all, so there is no
                // ripple either.
                Box(Modifier.weight(1f).fillMaxHeight().background(bg)
                    .then(if (interactive) Modifier.clickable { onSquareClick(sq) } else Modifier),
                    contentAlignment = Alignment.Center) {
                    board.pieceAt(sq)?.let { PieceGlyph(it.type, it.color, 30.sp) }
                    // The marker is drawn on top of any piece, so capture targets show it too.
                    if (sq in legalTargets) Box(Modifier.size(12.dp).clip(CircleShape).background(Color(0x80202020)))
                }
            }
        }
    }
}

/** Asks which piece a pawn becomes. */
@Composable
fun PromotionDialog(color: PieceColor, onChoose: (PieceType) -> Unit, onDismiss: () -> Unit) {
    // Dismissing calls only onDismiss, and no piece is chosen.
    Dialog(onDismiss) {
        GlassCard {
            Text(stringResource(R.string.promotion_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A pawn can become one of these four; king and pawn are not offered.
                for (t in listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT))
                    GlassButton({ onChoose(t) }, Modifier.weight(1f)) { PieceGlyph(t, color, 26.sp) }
            }
        }
    }
}

/** The game chat: my messages on the right in green, the opponent's on the left. */
@Composable
fun ChatDialog(messages: List<ChatMessage>, onSendText: (String) -> Unit, onSendImage: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft stays across recompositions but is lost once the dialog leaves the composition.
    var text by remember { mutableStateOf("") }
    val pickImage = rememberImagePicker(onSendImage)
    Dialog(onDismiss) {
        GlassCard {
            Text(stringResource(R.string.chat_button), color = Color.White, style = MaterialTheme.typography.titleLarge)
            LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(messages) { m ->
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start) {
                        Column(Modifier.clip(RoundedCornerShape(12.dp))
                            .background(if (m.fromMe) ChessGreen else Color(0x40FFFFFF)).padding(8.dp)) {
                            // A message may hold an image, text or both; the image is drawn above
                            // the text.
                            rememberImage(m.imageBase64)?.let { Image(it, null, Modifier.size(160.dp)) }
                            m.text?.let { Text(it, color = Color.White) }
                        }
                    }
                }
            }
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.chat_hint)) })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassOutlinedButton(pickImage, Modifier.weight(1f)) { Text(stringResource(R.string.chat_image)) }
                // Blank input is ignored. Otherwise the trimmed text is sent and the field is
                // cleared, so "  hi " goes out as "hi".
                GlassButton({ if (text.isNotBlank()) { onSendText(text.trim()); text = "" } }, Modifier.weight(1f)) {
                    Text(stringResource(R.string.chat_send))
                }
            }
        }
    }
}

/** The picture [base64] holds (as [rememberImagePicker] makes it); null when there is none. */
@Composable
fun rememberImage(base64: String?): ImageBitmap? = remember(base64) {
    // Keyed on the string, so each distinct value is decoded once. If BitmapFactory cannot read
    // the bytes, the result is null as well.
    base64?.let { Base64.decode(it, Base64.DEFAULT) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
}

/**
 * Returns a function that opens the system photo picker. The picked image reaches [onPicked] as
 * Base64 (NO_WRAP) of a JPEG whose longer side is at most 256 px.
 */
@Composable
fun rememberImagePicker(onPicked: (String) -> Unit): () -> Unit {
    val resolver = LocalContext.current.contentResolver
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Decoded at a power-of-two reduction first, so a camera photo does not fill the memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass only fills outWidth and outHeight; no pixels are loaded.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // For a 4000×3000 photo the sample size is 4000 / 512 = 7, which the decoder rounds down
        // to 4, giving 1000×750. Below 512 px the value is 0, which the decoder treats as 1.
        val opts = BitmapFactory.Options().apply { inSampleSize = maxOf(bounds.outWidth, bounds.outHeight) / 512 }
        val src = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return@rememberLauncherForActivityResult
        // k scales the longer side down to 256 and never scales up. For 1000×750, k = 0.256,
        // giving 256×192.
        val k = minOf(1f, 256f / maxOf(src.width, src.height))
        // maxOf(1, …) keeps a very thin image from reaching a zero size.
        val scaled = Bitmap.createScaledBitmap(src, maxOf(1, (src.width * k).toInt()), maxOf(1, (src.height * k).toInt()), true)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
        // NO_WRAP keeps the Base64 on one line with no line breaks; rememberImage decodes it with
        // DEFAULT.
        onPicked(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
    }
    return { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}

/**
 * Returns a function that checks [permissions]: all granted → `onResult(true)` at once; otherwise a
 * dialog explains why ([title], [text]) and its OK asks the system, then `onResult(allGranted)`.
 */
@Composable
fun rememberPermissionRequester(permissions: Array<String>, title: String, text: String, onResult: (Boolean) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    var explaining by remember { mutableStateOf(false) }
    // Every requested permission must be granted; a permission missing from the result map counts
    // as denied.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        onResult(permissions.all { granted[it] == true })
    }
    // Closing the dialog without OK neither asks the system nor calls onResult.
    if (explaining) AlertDialog({ explaining = false }, {
        TextButton({ explaining = false; launcher.launch(permissions) }) { Text(stringResource(R.string.dialog_ok)) }
    }, title = { Text(title) }, text = { Text(text) })
    return {
        // Permissions are checked each time the returned function runs, not when it was created.
        if (permissions.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) onResult(true)
        else explaining = true
    }
}

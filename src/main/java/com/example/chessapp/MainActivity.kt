/*
 * Sets up the app's single Compose activity and a navigation graph of string routes that starts at
 * "menu". Every route shares one GameViewModel. On first composition the code builds a presence
 * tracker, a known-peer store and a sync coordinator, hands them to the view model, then asks for
 * mesh permissions and starts the mesh service if they are granted. Menu and setup screens call a
 * start method on the view model (AI, puzzle, local or network game) before they navigate, so the
 * game and puzzle screens find their state already set. Most exits pop back to "menu" rather than
 * pushing it again.
 */
package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.ConnectionManager
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.TransportPreference
import com.example.chessapp.network.TransportType
import com.example.chessapp.network.Transports
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.stats.Stats
import com.example.chessapp.sync.SyncCoordinator
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.screens.MainMenuScreen
import com.example.chessapp.ui.screens.PermissionsScreen
import com.example.chessapp.ui.screens.PuzzleSolveScreen
import com.example.chessapp.ui.screens.SettingsScreen
import com.example.chessapp.ui.screens.VsAiSetupScreen
import com.example.chessapp.ui.screens.VsPlayerChoiceScreen
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies a dark color scheme to every screen, with the navigation graph as the only
        // content.
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { AppNavHost() } }
    }
}

@Composable
fun AppNavHost() {
    val navController = rememberNavController()
    // Obtained above the NavHost, so every destination lambda below captures this same instance,
    // and state set on a setup screen is what GameScreen later reads.
    val vm: GameViewModel = viewModel()

    val ctx = LocalContext.current
    // Scope for the long-lived SyncCoordinator; remembered so it survives
    // recomposition.
    val appScope = remember {
        // With a SupervisorJob, a failing child coroutine does not cancel the other children in
        // this scope.
        CoroutineScope(SupervisorJob())
    }
    val presenceTracker = remember { PresenceTracker(ctx) }
    // Wire the tracker, the app context and the known peers into the VM
    // once at startup.
    LaunchedEffect(presenceTracker) {
        // The effect is keyed on the remembered tracker, so these setters run once for that
        // instance rather than on every recomposition.
        vm.setPresenceTracker(presenceTracker)
        // The application context is passed rather than ctx because it is not tied to this
        // activity's lifetime.
        vm.setAppContext(ctx.applicationContext)
        vm.setKnownPeers(KnownPeers(ctx))
    }
    // Cross-device sync coordinator.
    val syncCoordinator = remember {
        // Receives the view model directly, so sync works on the same game state the screens use.
        SyncCoordinator(ctx, vm, appScope)
    }
    // Keyed on the remembered coordinator, so start() runs once per coordinator instance.
    LaunchedEffect(syncCoordinator) { syncCoordinator.start() }
    // Ask for the mesh permissions on first composition and start the
    // mesh service once they are granted.
    val meshPermissions = AppPermissions.mesh
    // stringResource is composable, so both texts are resolved here during composition and cannot
    // be resolved inside the permission callback.
    val meshTitle = stringResource(R.string.mesh_permission_title)
    val meshText = stringResource(R.string.mesh_permission_text)
    // If the user denies the permissions, the mesh service is not started, and nothing in this
    // function asks again.
    val requestMeshPerms = rememberPermissionRequester(meshPermissions, meshTitle, meshText) { granted ->
        if (granted) MeshService.start(ctx)
    }
    // The Unit key fires the request once when this composable enters composition; a recreated
    // activity composes again and asks again.
    LaunchedEffect(Unit) { requestMeshPerms() }

    NavHost(navController = navController, startDestination = "menu") {

        composable("menu") {
            // Quick AI skips the setup screen: medium difficulty, the player as white, rapid 10+0.
            MainMenuScreen(vm,
                onLocalPlay = { navController.navigate("game") },
                onQuickAi = { vm.startVsAi(AiDifficulty.MEDIUM, PieceColor.WHITE, TimeControl.RAPID_10_0); navController.navigate("game") },
                onVsAi = { navController.navigate("vsAiSetup") },
                onPuzzles = {
                    val savedId = Stats.lastPuzzleId()
                    val first = PuzzleRepository.byId(ctx, savedId)
                        ?: PuzzleRepository.byId(ctx, 1)
                    if (first != null) {
                        // Uses the last saved puzzle id and falls back to puzzle 1; if neither is
                        // found, the menu stays put.
                        vm.startPuzzle(first)
                        navController.navigate("puzzleSolve")
                    }
                },
                onVsPlayer = { navController.navigate("vsPlayerChoice") },
                onSettings = { navController.navigate("settings") },
                onAccount = { navController.navigate("account") },
                onFriends = { navController.navigate("friends") }
            )
        }

        composable("settings") {
            // Home pops to "menu" and keeps it (inclusive = false), so the menu entry is reused
            // rather than duplicated.
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onHome = {
                    navController.popBackStack("menu", inclusive = false)
                },
                onAccount = {
                    // Pop to menu, then immediately push the friends destination
                    // so the back-arrow inside Friends returns to menu directly
                    // instead of bouncing back through Settings.
                    navController.popBackStack("menu", inclusive = false)
                    navController.navigate("friends")
                },
                onPermissions = { navController.navigate("permissions") }
            )
        }

        composable("permissions") {
            // Back pops only this entry and returns to Settings.
            PermissionsScreen(onBack = { navController.popBackStack() })
        }

        composable("account") {
            AccountScreen(onBack = { navController.popBackStack() })
        }

        composable("friends") {
            // Picks BLE when hostViaBluetooth is true and LAN otherwise. The game starts as the
            // non-host black side with blitz 5+0, and the peer address doubles as the peer name.
            FriendsScreen(
                onBack = { navController.popBackStack() },
                onPlayWithFriend = { peerAddress, hostViaBluetooth ->
                    // We're the challenger (BLACK).
                    val tx: ConnectionTransport =
                        if (hostViaBluetooth) Transports.ble(ctx)
                        else Transports.lan(ctx)
                    vm.startVsPlayerNetwork(
                        transport = tx,
                        localColor = PieceColor.BLACK,
                        timeControl = TimeControl.BLITZ_5_0,
                        isHost = false,
                        peerName = peerAddress
                    )
                    navController.navigate("game")
                },
                onGoHome = {
                    navController.popBackStack("menu", inclusive = false)
                },
                onOpenSettings = {
                    navController.popBackStack("menu", inclusive = false)
                    navController.navigate("settings")
                }
            )
        }

        composable("vsAiSetup") {
            // Difficulty, color and time control come from the setup screen and are passed
            // straight to startVsAi before navigating.
            VsAiSetupScreen(
                onBack = { navController.popBackStack() },
                onStart = { difficulty, color, timeControl ->
                    vm.startVsAi(difficulty, color, timeControl)
                    navController.navigate("game")
                }
            )
        }

        composable("game") {
            // Pops back to the existing menu entry. If "menu" is not on the stack, popBackStack
            // returns false and pops nothing.
            GameScreen(vm,
                onExit = { navController.popBackStack("menu", inclusive = false) },
            )
        }

        composable("puzzleSolve") {
            // The next puzzle is loaded into the same view model without navigating, so this
            // screen stays on top and shows the new puzzle.
            PuzzleSolveScreen(
                vm = vm,
                onHome = { navController.popBackStack("menu", inclusive = false) },
                onNextPuzzle = { next -> vm.startPuzzle(next) },
            )
        }

        composable("vsPlayerChoice") {
            // The nearby route builds network transports, while the shared-device route leads to
            // local setup.
            VsPlayerChoiceScreen(
                onWirelessNearby = { navController.navigate("connectionNearby") },
                onSharedDevice = { navController.navigate("localPlaySetup") },
                onBack = { navController.popBackStack() },
            )
        }

        composable("localPlaySetup") {
            // Both players use this device; boardOrientation is passed to the view model along
            // with the time control.
            LocalPlaySetupScreen(
                onBack = { navController.popBackStack() },
                onStart = { timeControl, boardOrientation ->
                    vm.startVsPlayerLocal(timeControl, boardOrientation)
                    navController.navigate("game")
                }
            )
        }

        composable("connectionNearby") {
            // Wireless multiplayer flow. Once a connection is made the
            // ConnectionManager is handed to the VM and we route to GameScreen.
            // Remembered inside the destination, so these belong to this back stack entry. Leaving
            // and re-entering "connectionNearby" builds fresh transports and a fresh manager.
            val ble = remember {
                Transports.ble(ctx)
            }
            val lan = remember {
                Transports.lan(ctx)
            }
            // The manager is given the app-wide scope, not a scope tied to this back stack entry.
            val manager = remember {
                // LAN listed before BLE.
                ConnectionManager(
                    scope = appScope,
                    transports = listOf(lan, ble)
                )
            }
            // Both callbacks hand the manager, not the raw transport, to the view model. The host
            // plays white with no peer name, and the guest plays black with the host's name.
            ConnectionScreen(
                bleTransport = ble,
                lanTransport = lan,
                onHostConnected = { type, timeControl ->
                    // Pin the manager to the transport the connection was made over.
                    manager.preference = when (type) {
                        // Any type other than BLUETOOTH maps to the LAN preference; a LAN
                        // connection, for example, pins LAN.
                        TransportType.BLUETOOTH ->
                            TransportPreference.BLUETOOTH
                        else -> TransportPreference.LAN
                    }
                    vm.startVsPlayerNetwork(
                        transport = manager,
                        localColor = PieceColor.WHITE,
                        timeControl = timeControl,
                        isHost = true,
                    )
                    navController.navigate("game")
                },
                onGuestConnected = { type, timeControl, hostName ->
                    manager.preference = when (type) {
                        // Uses the same mapping as the host callback, so the guest is pinned to
                        // the transport it joined over.
                        TransportType.BLUETOOTH ->
                            TransportPreference.BLUETOOTH
                        else -> TransportPreference.LAN
                    }
                    vm.startVsPlayerNetwork(
                        transport = manager,
                        localColor = PieceColor.BLACK,
                        timeControl = timeControl,
                        isHost = false,
                        peerName = hostName,
                    )
                    navController.navigate("game")
                },
                onBack = { navController.popBackStack() },
            )
        }
    }
}

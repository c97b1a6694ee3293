package cn.velvofen.lsmusic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The profile gate screen: it shows a title, then either a sync progress
// indicator or the profile error with a retry button.
@Composable
fun ProfileGate(vm: MusicViewModel) {
    // The column stays centred whichever branch is shown.
    Box(
        modifier = Modifier.fillMaxSize().background(ink),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("LS Music", color = paper, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            // A blank profileError, whitespace-only included, means the sync is still running, so
            // the spinner shows; any visible text switches to the error branch.
            if (vm.profileError.isBlank()) {
                CircularProgressIndicator(color = coral)
                Text("正在同步你的音乐空间", color = muted)
            } else {
                Text(vm.profileError, color = muted)
                // Retry only calls refreshProfile; this screen keeps showing the error until
                // profileError itself changes.
                Button(onClick = { vm.refreshProfile() }) { Text("Retry · 重试") }
            }
        }
    }
}

package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games' players client (see Games): the player is the signed-in account. */
public class PlayersClient {
    private final GoogleSignInAccount mAccount;

    PlayersClient(GoogleSignInAccount account) {
        mAccount = account;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player(mAccount.getId(), mAccount.getDisplayName()));
    }
}

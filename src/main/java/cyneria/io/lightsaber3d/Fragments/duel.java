package cyneria.io.lightsaber3d.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.Play.ButtonsEvents;
import cyneria.io.lightsaber3d.Play.FragPlay;
import cyneria.io.lightsaber3d.R;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class duel extends Fragment implements
		RoomUpdateListener, RoomStatusUpdateListener,
		RealTimeMessageReceivedListener {
	final static int RC_SELECT_PLAYERS = 10000;
	final static int RC_INVITATION_INBOX = 10001;
	final static int RC_WAITING_ROOM = 10002;
	/**
	 * Milliseconds to wait for a room before playing against the computer.
	 */
	public final int DELAY_AI = 15000;

	public duel() {
	}

	public FragPlay parent;

	// Room ID where the currently active game is taking place; null if we're
	// not playing.
	String mRoomId = null;

	// Are we playing in multiplayer mode?
	boolean mMultiplayer = false;

	// The participants in the currently active game
	ArrayList<Participant> mParticipants = null;

	// My participant ID in the currently active game
	String mMyId = null;

	// If non-null, this is the id of the invitation we received via the
	// invitation listener
	String mIncomingInvitationId = null;

	// Message buffer for sending messages
	byte[] mMsgBuf = new byte[3];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.duelnew, null);
		// A clickable root consumes taps so they do not reach views behind the fragment.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initButtons();
		// The fallback timer and the room callbacks read this flag, and they run only after this
		// point.
		MainActivity.sp.isDueling = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initButtons() {
		mRoomId = null;
		quickGame();
		getView().findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// tm is null when quickGame never reached the online branch. Cancelling
						// keeps the fallback from starting a computer game after leaving.
						if (tm != null)
							tm.cancel();
						MainActivity.sp.isDueling = false;
						((MainActivity) getActivity()).onBackPressed();
						if (parent != null) {
							MainActivity.sp.isDueling = false;
						}

					}
				});
	}

	private void startGame() {
		// Exactly one opponent is picked, with minimum and maximum both 1.
		Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(
				((MainActivity) getActivity()).mClient, 1, 1);

		startActivityForResult(intent, RC_SELECT_PLAYERS);
	}

	private boolean apiCorrect() {
		// SDK is a string. Values above 13 mean API level 14 or later.
		if (Integer.valueOf(Build.VERSION.SDK) > 13)
			return true;
		else
			return false;
	}

	private void quickGame() {
		// Connection, score and AI state are reset so each attempt starts fresh.
		connectedToRoom = false;

		showConnectionProgress();
		myScore = 0;
		willPlayWithAI = false;
		// There are three paths. With no network, the user is offered practice. With no games
		// client, older platforms go straight to the computer and newer ones are asked to log in.
		// Otherwise the game auto-matches online.
		if (!((MainActivity) getActivity()).isNetworkAvailable()) {
			// Initiating Dialog box
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(
					"You are not connected to the internet, will play in practice mode?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									willPlayWithAI = true;
									startAiCountDown("Computer");
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									((MainActivity) getActivity())
											.onBackPressed();
									if (parent != null) {
										MainActivity.sp.isDueling = false;
									}
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (((MainActivity) getActivity()).mClient == null) {
			if (!apiCorrect()) {
				willPlayWithAI = true;
				startAiCountDown("Computer");
			} else {
				// Initiating Dialog box
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage("Please log in to Google Play Games")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										((MainActivity) getActivity())
												.initPlayGamesLogin();
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										((MainActivity) getActivity())
												.onBackPressed();
										if (parent != null) {
											MainActivity.sp.isDueling = false;
										}
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			try {
				// The fallback timer starts before room creation, so it is already running if
				// creation throws.
				startAiCheckCountDown();
				// Auto-match asks for exactly one opponent, with no exclusive role mask.
				final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
				Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
						MIN_OPPONENTS, MAX_OPPONENTS, 0);
				// build the room config:
				RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
				roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
				RoomConfig roomConfig = roomConfigBuilder.build();
				// create room:
				Games.RealTimeMultiplayer.create(
						((MainActivity) getActivity()).mClient, roomConfig);
				// prevent screen from sleeping during handshake
				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Exception e) {
				// No room is coming, so the fallback must not start a second computer game
				if (tm != null)
					tm.cancel();
				// Initiating Dialog box
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						"You are not connected to the internet, will play in practice mode?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										willPlayWithAI = true;
										startAiCountDown("Computer");
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										((MainActivity) getActivity())
												.onBackPressed();
										if (parent != null) {
											MainActivity.sp.isDueling = false;
										}
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}
	}

	private RoomConfig.Builder makeBasicRoomConfigBuilder() {
		// Passing this registers the fragment as the RoomUpdateListener. With the two lines below,
		// every room callback lands here.
		RoomConfig.Builder builder = RoomConfig.builder(this);
		builder.setRoomStatusUpdateListener(this);
		builder.setMessageReceivedListener(this);
		return builder;
	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
		byte[] buf = realTimeMessage.getMessageData();
		// Messages have the form "<keyword>.<payload>". Only the first dot splits, so a name or a
		// hilt file name in the payload keeps its dots.
		String[] arrAction = new String(buf).split("\\.", 2);
		if (arrAction.length == 2) {

			if (arrAction[0].equalsIgnoreCase("name")) {
				startCountDown(arrAction[1]);
				hideConnectionProgress();
				// The opponent name is kept for the result dialog when the "scor" message arrives.
				player = arrAction[1];

			} else if (arrAction[0].equalsIgnoreCase("scor")) {
				// player finished game, message contains: (int) score
				int oppScore;
				try {
					// A payload that is not a number drops the message with no dialog. trim()
					// allows surrounding whitespace.
					oppScore = Integer.parseInt(arrAction[1].trim());
				} catch (NumberFormatException e) {
					return;
				}
				// A score that arrives before our round ends waits for it, as myScore is set only then
				if (!roundOver) {
					pendingScore = realTimeMessage;
					return;
				}
				String msg;
				if (oppScore > myScore)
					msg = String
							.format("You lost with a score of %d. \n  %s had a score of %d",
									myScore, player, oppScore);
				else if (oppScore < myScore)
					msg = String
							.format("You won with a score of %d. \n %s had a score of %d",
									myScore, player, oppScore);
				else
					msg = String
							.format("We have a draw with a score of %d. \n %s had a score of %d",
									myScore, player, oppScore);

				final AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(getActivity()).create();
				alertDialog.setTitle("Duel");
				alertDialog.setMessage(msg);
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								removethis();
								if (parent != null) {
								}
							}
						});
				alertDialog.show();
			}
		}
	}

	@Override
	public void onRoomConnecting(Room room) {

	}

	@Override
	public void onRoomAutoMatching(Room room) {

	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) {

	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) {

	}

	@Override
	public void onPeerJoined(Room room, List<String> participantIds) {

	}

	@Override
	public void onPeerLeft(Room room, List<String> participantIds) {

	}

	/*
	 * COMMUNICATIONS SECTION. Methods that implement the game's network
	 * protocol.
	 */

	// Called when we are connected to the room. We're not ready to play yet!
	// (maybe not everybody is connected yet).
	@Override
	public void onConnectedToRoom(Room room) {

		// A room that connects after the user has left is not recorded; one that connects once the
		// computer game has begun is left.
		if (MainActivity.sp.isDueling && willPlayWithAI) {
			Games.RealTimeMultiplayer.leave(((MainActivity) getActivity()).mClient, this, room.getRoomId());
		} else if (MainActivity.sp.isDueling) {
			connectedToRoom = true;
			willPlayWithAI = false;
			mParticipants = room.getParticipants();
			mRoomId = room.getRoomId();

			// This maps the signed-in player to their participant id in this room. Broadcasts use
			// it to skip sending to themselves.
			mMyId = room.getParticipantId(Games.Players
					.getCurrentPlayerId(((MainActivity) getActivity()).mClient));
		}

	}

	@Override
	public void onDisconnectedFromRoom(Room room) {

	}

	@Override
	public void onPeersConnected(Room room, List<String> participantIds) {

	}

	@Override
	public void onPeersDisconnected(Room room, List<String> participantIds) {

	}

	@Override
	public void onP2PConnected(String participantId) {

	}

	@Override
	public void onP2PDisconnected(String participantId) {
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
	}

	// Called when room is fully connected; sends our display name to the
	// other participants.
	@Override
	public void onRoomConnected(int statusCode, Room room) {
		connectedToRoom = true;
		// This relies on onConnectedToRoom having filled mParticipants and mMyId for this room; a
		// room it did not record (left or too late) has none.
		if (mParticipants == null)
			return;
		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(mMyId)) {

				String dataToSend;
				// The peer receives "name.<display name>" and starts its countdown from it.
				dataToSend = "name." + p.getDisplayName();
				byte[] messageBytes = dataToSend.getBytes();
				for (Participant p2 : mParticipants) {
					// Only other participants still in STATUS_JOINED are sent the name.
					if (!p2.getParticipantId().equals(mMyId)
							&& p2.getStatus() == Participant.STATUS_JOINED) {
						Games.RealTimeMultiplayer.sendReliableMessage(
								((MainActivity) getActivity()).mClient,
								new RealTimeMultiplayer.ReliableMessageSentCallback() {
									@Override
									public void onRealTimeMessageSent(
											int status, int tokenId,
											String recipientParticipantId) {
									}
								}, messageBytes, mRoomId, p2
										.getParticipantId());
					}
				}

			}
		}
	}

	CountDownTimer tm;

	// Falls back to a game against the computer if no room connects in time
	private void startAiCheckCountDown() {
		// The fallback fires once after DELAY_AI ms. The 1000 ms tick does nothing.
		tm = new CountDownTimer(DELAY_AI, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				// It does nothing once the duel has been left (cancel or onDestroy clear
				// isDueling) or once a room has connected.
				if (MainActivity.sp.isDueling && !connectedToRoom) {
					willPlayWithAI = true;
					startAiCountDown(null);
				}
			}
		}.start();
	}

	private void startAiCountDown(String opponentName) {
		getView().findViewById(R.id.llsearching).setVisibility(View.GONE);
		TextView txtOppName = (TextView) getView().findViewById(R.id.txtoppname);
		final TextView txtOppCount = (TextView) getView().findViewById(R.id.txtoppcount);
		// nextInt(9000) + 1000 gives a four-digit number from 1000 to 9999.
		txtOppName.setText(opponentName == null ? "Player " + (new Random().nextInt(9000) + 1000)
				: opponentName);
		new CountDownTimer(4000, 1000) {
			public void onTick(long millisUntilFinished) {
				// Remaining time above 3 s shows 3, above 2 s shows 2, and above 1 s shows 1. The
				// final second changes no text before onFinish.
				if (millisUntilFinished > 3000) {
					txtOppCount.setText("GET READY           3!");
				} else if (millisUntilFinished > 2000) {
					txtOppCount.setText("GET READY           2!");
				} else if (millisUntilFinished > 1000) {
					txtOppCount.setText("GET READY           1!");
				}
			}

			public void onFinish() {
				getView().findViewById(R.id.llsearching).setVisibility(View.VISIBLE);
				hideConnectionProgress();
				presentGameScreen();
			}
		}.start();
	}

	private void hideConnectionProgress() {

	}

	private void showConnectionProgress() {

	}

	private void startCountDown(String peerName) {
		String opponentName;
		// Receiving a real opponent's name switches to online mode, so the finished score is sent
		// to the peer.
		willPlayWithAI = false;
		getView().findViewById(R.id.llsearching).setVisibility(View.GONE);
		TextView txtOppName = (TextView) getView().findViewById(R.id.txtoppname);
		final TextView txtOppCount = (TextView) getView().findViewById(R.id.txtoppcount);
		// Lineup details are sent only when the room lists more than one participant.
		if (mParticipants != null && mParticipants.size() > 1) {
			broadcastOpponentDetails();
			Participant p = mParticipants.get(0);
			Player opponent = p.getPlayer();
			if (opponent == null) {
				opponentName = p.getDisplayName();
			} else {
				p = mParticipants.get(1);
				opponentName = p.getDisplayName();
			}
		}
		opponentName = peerName;
		txtOppName.setText(opponentName);
		new CountDownTimer(4000, 1000) {
			public void onTick(long millisUntilFinished) {
				if (millisUntilFinished > 3000) {
					txtOppCount.setText("GET READY           3!");
				} else if (millisUntilFinished > 2000) {
					txtOppCount.setText("GET READY           2!");
				} else if (millisUntilFinished > 1000) {
					txtOppCount.setText("GET READY           1!");
				}
			}

			public void onFinish() {
				getView().findViewById(R.id.llsearching).setVisibility(View.VISIBLE);
				hideConnectionProgress();
				presentGameScreen();
			}
		}.start();
	}

	void broadcastScore(boolean finalScore, int score) {

		// For example, a score of 42 is sent as "scor.42". The receiver splits on the dot.
		String byteSet = "scor." + String.format("%d", score);

		byte[] messageBytes = byteSet.getBytes();

		// Send to every other participant.
		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(mMyId))
				continue;
			if (p.getStatus() != Participant.STATUS_JOINED)
				continue;
			if (finalScore) {
				// final score notification must be sent via reliable message
				Games.RealTimeMultiplayer.sendReliableMessage(
						((MainActivity) getActivity()).mClient, null,
						messageBytes, mRoomId, p.getParticipantId());
			} else {
				// it's an interim score notification, so we can use unreliable
				Games.RealTimeMultiplayer.sendUnreliableMessage(
						((MainActivity) getActivity()).mClient, messageBytes, mRoomId,
						p.getParticipantId());
			}

		}
	}

	void broadcastOpponentDetails() {

		String saber_obj = MainActivity.sp.getUserSaber();
		String hilt_obj = MainActivity.sp.getUserHilt();
		// The message is "details.<hilt>,<saber>". The receiver handles only "name" and "scor", so
		// a two-part details message is ignored there.
		String byteSet = "details." + String.format(hilt_obj + "," + saber_obj);
		byte[] messageBytes = byteSet.getBytes();

		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(mMyId))
				continue;
			if (p.getStatus() != Participant.STATUS_JOINED)
				continue;
			Games.RealTimeMultiplayer.sendReliableMessage(
					((MainActivity) getActivity()).mClient, null, messageBytes,
					mRoomId, p.getParticipantId());
		}

	}

	// The duel overlay gives way to the play screen for a timed round, then the score settles it
	public void presentGameScreen() {
		getView().setVisibility(View.GONE);
		ButtonsEvents.resetScore();
		new CountDownTimer(30000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if (isAdded()) {
					getView().setVisibility(View.VISIBLE);
					duelDidFinishWithLocalScore(ButtonsEvents.getScore());
				}
			}
		}.start();
	}

	public void duelDidFinishWithLocalScore(int score) {
		myScore = score;
		roundOver = true;
		// Against a real opponent, the final score goes out reliably, and the result dialog
		// appears when the opponent's score arrives (or now, if it came during our round).
		// Against the computer, the outcome is settled right here.
		if (!willPlayWithAI) {
			broadcastScore(true, score);
			if (pendingScore != null)
				onRealTimeMessageReceived(pendingScore);
		} else {
			// nextInt(99) gives 0 to 98. The +1 here and the increment below make the computer
			// score 2 to 100.
			int oppScore = new Random().nextInt(99) + 1;
			oppScore++;
			String msg;
			if (oppScore > myScore)
				msg = String
						.format("You lost with a score of %d. \n Your opponent had a score of %d",
								myScore, oppScore);
			else if (oppScore < myScore)
				msg = String
						.format("You won with a score of %d. \n Your opponent had a score of %d",
								myScore, oppScore);
			else
				msg = String
						.format("We have a draw with a score of %d. \n Your opponent had a score of %d",
								myScore, oppScore);
			final AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle("Duel");
			alertDialog.setMessage(msg);
			alertDialog.setButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.sp.isDueling = false;
							removethis();
							if (parent != null) {
								MainActivity.sp.isDueling = false;
							}
						}
					});
			alertDialog.show();
		}
	}

	public void removethis() {
		// The duel was opened on the back stack: popping it removes it, and onDestroy then clears isDueling.
		getActivity().getSupportFragmentManager().popBackStack();
	}
	int myScore = 0;
	public boolean willPlayWithAI;
	String player = "";
	boolean connectedToRoom;
	// Our round has ended; an opponent score that came before that waits in pendingScore
	boolean roundOver;
	RealTimeMessage pendingScore;

	@Override
	public void onDestroy() {
		// Clearing the flag makes pending timers and late room callbacks do nothing. The room is
		// left and the screen may sleep again.
		MainActivity.sp.isDueling = false;
		if (mRoomId != null)
			Games.RealTimeMultiplayer.leave(((MainActivity) getActivity()).mClient, this, mRoomId);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
}

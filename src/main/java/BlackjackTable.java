/*
 * Runs a blackjack round on a shared table object (game) as a state machine over game.state. State
 * 100 takes the bet, 2 continues after a card has landed, 0 waits for the player's choice or plays
 * the dealer, and 3 settles the hands one by one. dealCard puts the table in state 1 and
 * finishHand sets state 2. scheduleMove enters state 101 for a chip move, and resolveAction then
 * picks the next step from the pendingState that scheduleMove stored. Hands live in parallel
 * arrays indexed by hand, with the dealer last at dealerIndex: 1 normally, 2 after a split. Stakes
 * are taken from CrapsTable.host's score when placed and paid back through game.pendingPayout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BlackjackTable
{

    /**
     * Chip actor showing the player's staked amount; transferChips adds arriving chips to it, and
     * startRound recreates it each round.
     */
    public static Actor playerCounter;
    /**
     * Chip actor that receives chips sent to target 5, per transferChips.
     */
    public static Actor dealerCounter;
    /**
     * Next index to draw from deck; dealCard reshuffles and restarts at 0 once it reaches
     * deck.length.
     */
    private int deckPos;
    /**
     * 104 card ids, each of 0..51 present twice; cardValue reads the rank from id % 13.
     */
    private byte deck[];
    /**
     * One Vector of card Actors per hand, with the dealer's hand at dealerIndex.
     */
    private Vector hands[];
    /**
     * Best total per hand from recalcTotal, with aces kept at 11 only while the total stays at 21
     * or less.
     */
    private byte handTotals[];
    /**
     * The total a hand had before its last recalculation, or when play left it; settlement sounds
     * compare it with the current total.
     */
    public byte previousTotals[];
    /**
     * Hand being dealt to, played or settled; it equals dealerIndex during the dealer's turn.
     */
    public int activeHand;
    /**
     * Number of hands including the dealer: 2, or 3 after a split.
     */
    private int handCount;
    /**
     * Table spot number for each hand's cards; spot n sits at spotOffsets[2n], spotOffsets[2n+1].
     */
    private int handPositions[];
    /**
     * x offset from the hand's spot where its next card will be placed.
     */
    private int handOffsets[];
    /**
     * x offset copied by finishHand and used by paint to place the hand's total beside its cards.
     */
    private int handTargets[];
    /**
     * Spot of each hand's bet chips, -1 for the dealer; chip moves use it as their source or
     * target.
     */
    public int slotIds[];
    /**
     * Confirmed bet amount, reused by startRound as the opening stake of the next round.
     */
    private int bet;
    private CrapsTable game;
    /**
     * Dealer's second card, dealt face down and revealed by nextHand when play reaches the dealer.
     */
    private Actor holeCard;
    private int dealerIndex;
    private AnimationFrames deckSprites[];
    /**
     * True during the opening deal, while cards alternate between the player and the dealer.
     */
    private boolean secondBetPlaced;
    /**
     * Set by a split so that state 2 deals hand 0 its second card before play resumes.
     */
    private boolean splitDone;
    /**
     * Set by doubling; resolveAction then deals one card, and showPrompt ends the hand without a
     * prompt.
     */
    private boolean doubledDown;
    /**
     * Set when the dealer's turn ends and settlement begins.
     */
    public boolean roundOver;
    /**
     * Index into labels of the highlighted action: 0 ends the hand, 1 takes a card, 2 doubles and
     * 3 splits.
     */
    private int cursor;
    private String labels[];
    /**
     * Twice the default horizontal step between cards of a hand.
     */
    private int cardSpacing;
    /**
     * Widest a hand's cards may spread before dealCard squeezes them.
     */
    private int maxSpread;
    /**
     * Per action, whether the cursor skips it; only entries 2 and 3 are ever set, so 0 and 1 stay
     * selectable and the cursor loops in update always stop.
     */
    private boolean buttonDisabled[];

    static
    {
        int colors[] = {12416113, 7254660, 8888020, 12815722, 11633094};
    }

    public BlackjackTable(CrapsTable host)
    {
        cardSpacing = 22;
        // A 240-pixel-wide screen gives 80 pixels.
        maxSpread = GameScreen.screenWidth / 3;
        game = host;
    }

    public final void setupTable()
    {
        // Until a bet is confirmed, the default bet is the chip value at baseIndex.
        bet = DataArrays.intArrayOne[game.baseIndex];
        // Cards use this sprite slot; dealCard assigns it through setSprite(24).
        GameScreen2.sprites[24] = new Animation(DataArrays.stringArray[24]);
        deckSprites = new AnimationFrames[3];
        AnimationFrames base = new AnimationFrames(10, 0);
        deckSprites[2] = new AnimationFrames(base, 0);
        deckSprites[1] = new AnimationFrames(9);
        deckSprites[0] = new AnimationFrames(base, 2);
        labels = (new String[] {
            GameScreen3.getString(166), GameScreen3.getString(167), GameScreen3.getString(168), GameScreen3.getString(169)
        });
        shuffleDeck();
        int dealerY = (3 * GameScreen2.screenHeight) / 10;
        int playerY = (3 * GameScreen2.screenHeight) / 4;
        int splitY = playerY - 20;
        int playerChipsY = GameScreen.screenHeight - 40;
        // Pairs of x, y per spot: 0 the player's money, where added stakes come from and pushes
        // return; 1 just above the screen, where lost chips go and winnings come from; 2 and 3 the
        // player's cards and bet chips; 4 to 7 the cards and chips of the two split hands; 8 the
        // dealer's cards; 9 the top-right corner where new cards appear.
        game.spotOffsets = (new int[] {
            20, playerChipsY, 0, -30, GameScreen.screenWidth / 2, playerY, GameScreen.screenWidth / 2 - 30, playerY - 30, GameScreen.screenWidth / 2 - 45, splitY, GameScreen.screenWidth / 2 - 65, splitY - 20, GameScreen.screenWidth / 2 + 40, splitY, GameScreen.screenWidth / 2 + 20, splitY - 20, 
            GameScreen.screenWidth / 2, dealerY + 5, GameScreen.screenWidth, 0
        });
        // On screens 128 pixels tall or less, spot 0 moves below the visible area, so chips to and
        // from the player's money travel off screen.
        if(GameScreen.screenHeight <= 128)
        {
            game.spotOffsets[0] = 0;
            game.spotOffsets[1] = GameScreen.screenHeight + 30;
        }
    }

    /**
     * Advances the round one step for the current game.state; states 1, 101 and 102 fall to the
     * default and do nothing here.
     */
    public final void update()
    {
        switch(game.state)
        {
            case 0:
                // During the dealer's turn no input is read, and the dealer acts only once
                // game.isReady() is true.
                if(activeHand == dealerIndex)
                {
                    if(game.isReady())
                    {
                        // The returned count of soft aces separates a soft 17 (A+6: 17 with one
                        // soft ace, so the dealer draws) from a hard one (10+7: 0 soft aces, so
                        // the dealer stands).
                        int softAces = recalcTotal(dealerIndex);
                        boolean dealerDraws;
                        // Dealer draws below 17 and on a soft 17
                        if(handTotals[dealerIndex] < 17 || handTotals[dealerIndex] == 17 && softAces > 0)
                            dealerDraws = true;
                        else
                            dealerDraws = false;
                        // dealCard already sets state 1 and delay 5; the longer delay here paces
                        // the dealer's cards.
                        if(dealerDraws)
                        {
                            dealCard(activeHand);
                            game.state = 1;
                            game.delay = 10;
                        } else
                        {
                            // Standing with activeHand at the dealer makes nextHand start
                            // settlement in state 3.
                            nextHand();
                        }
                    }
                    break;
                }
                // Key codes 4 and 8 step the cursor back and forward with wrap-around, skipping
                // disabled actions, and the chosen label appears in the bet box.
                if(GameScreen3.tryKeyPress(4))
                {
                    do
                        cursor = GameScreen3.wrapIndex(cursor, -1, labels.length);
                    while(buttonDisabled[cursor]);
                    game.betBox.showMessage(labels[cursor], 2);
                } else
                if(GameScreen3.tryKeyPress(8))
                {
                    do
                        cursor = GameScreen3.wrapIndex(cursor, 1, labels.length);
                    while(buttonDisabled[cursor]);
                    game.betBox.showMessage(labels[cursor], 2);
                }
                if(GameScreen3.anyPressed())
                {
                    // Action 0 stands and moves on to the next hand.
                    if(cursor == 0)
                    {
                        nextHand();
                    } else
                    if(cursor == 1)
                    {
                        // Action 1 hits; dealCard leaves state 0, so the prompt comes back only
                        // after state 2 has checked the new total.
                        dealCard(activeHand);
                    } else
                    if(cursor == 2)
                    {
                        // Doubling sends a second stake equal to the bet from spot 0 to the hand's
                        // chips with nextState -1; resolveAction then sees doubledDown and deals
                        // exactly one card.
                        scheduleMove(0, slotIds[activeHand], CrapsTable.betAmounts[activeHand], 0, -1);
                        doubledDown = true;
                        // The score is charged before the bet doubles, so it pays the original
                        // amount: a bet of 10 costs 10 more and becomes 20.
                        CrapsTable.host.addScore(-CrapsTable.betAmounts[activeHand], false);
                        CrapsTable.betAmounts[activeHand] *= 2;
                    } else
                    if(cursor == 3)
                    {
                        // Splitting rebuilds every per-hand array for three hands: two player
                        // hands on spots 6 and 4 with chips on 7 and 5, and the dealer kept on
                        // spot 8 as the last hand.
                        handPositions = (new int[] {
                            6, 4, 8
                        });
                        slotIds = (new int[] {
                            7, 5, -1
                        });
                        // The new player hands start one step in, so their next card lands to the
                        // right of the moved card; the dealer keeps its old offsets.
                        handOffsets = (new int[] {
                            cardSpacing / 2, cardSpacing / 2, handOffsets[1]
                        });
                        handTargets = (new int[] {
                            cardSpacing / 2, cardSpacing / 2, handTargets[1]
                        });
                        Vector splitHands[] = new Vector[3];
                        splitHands[2] = hands[dealerIndex];
                        // The second card becomes hand 0 and the first card becomes hand 1.
                        Actor secondCard = (Actor)hands[0].elementAt(1);
                        splitHands[0] = new Vector();
                        splitHands[0].addElement(secondCard);
                        game.placeActor(secondCard, 6, 0, 0, false);
                        // The existing bet counter moves with hand 0 to spot 7.
                        game.placeActor(playerCounter, slotIds[0], 0, 0, false);
                        playerCounter.values[3] = -1;
                        Actor firstCard = (Actor)hands[0].elementAt(0);
                        splitHands[1] = new Vector();
                        splitHands[1].addElement(firstCard);
                        game.placeActor(firstCard, 4, 0, 0, false);
                        // activeHand is still 0 here, so hand 1's matching stake is betAmounts[0],
                        // sent from spot 0 to spot 5.
                        scheduleMove(0, slotIds[1], CrapsTable.betAmounts[activeHand], 0, -1);
                        hands = splitHands;
                        // Both player hands carry the original bet, and the dealer entry is -1.
                        CrapsTable.betAmounts = (new int[] {
                            CrapsTable.betAmounts[0], CrapsTable.betAmounts[0], -1
                        });
                        handTotals = new byte[3];
                        previousTotals = new byte[3];
                        // Totals are rebuilt from the single card each player hand now holds and
                        // from the dealer's own cards.
                        for(int hand = 0; hand < 3; hand++)
                            recalcTotal(hand);

                        // activeHand is still 0, so the second stake charged equals the original
                        // bet.
                        CrapsTable.host.addScore(-CrapsTable.betAmounts[activeHand], false);
                        handCount = 3;
                        // When the chip move resolves with pendingAction 0, resolveAction calls
                        // finishHand on hand 1; its single card sends state 2 into the splitDone
                        // branch, which deals to hand 0 first.
                        activeHand = 1;
                        dealerIndex = 2;
                        splitDone = true;
                    }
                    CrapsTable.commitAction();
                }
                break;

            case 2:
                // Runs after a card has landed: it continues the opening deal, pays an immediate
                // blackjack, handles a bust, or reopens the prompt.
                if(game.isReady())
                {
                    // Initial deal: alternate between player and dealer until both hold two cards
                    if(secondBetPlaced)
                    {
                        // The player's first card is dealt when the bet is confirmed, so the order
                        // is player, dealer, player, dealer; the deal stops when the hand about to
                        // receive a card already holds two.
                        if(hands[activeHand].size() == 2)
                        {
                            secondBetPlaced = false;
                            activeHand = 0;
                            break;
                        }
                        dealCard(activeHand);
                        activeHand = (activeHand + 1) % handCount;
                        break;
                    }
                    if(hands[activeHand].size() == 2)
                    {
                        int hand = activeHand;
                        // Only player hands get the early check: hand 0, or hand 1 after a split.
                        // The dealer's two-card hand falls through.
                        if((hand == 0 || handCount == 3 && hand == 1) && isBlackjack(activeHand))
                        {
                            // With a ten or an ace showing, the dealer may also hold blackjack, so
                            // the hand stands and is settled in state 3 instead.
                            if(firstCardIsTenOrAce(dealerIndex))
                            {
                                game.delay = 10;
                                nextHand();
                                break;
                            }
                            // Paid at once at 3:2. A bet of 10 sends 15 in chips, and
                            // pendingPayout returns 25, the stake plus winnings. Integer division
                            // drops halves, so a bet of 5 wins 7 and returns 12.
                            CrapsTable.pendingBets[activeHand] = 3 * CrapsTable.betAmounts[activeHand] / 2;
                            CrapsTable.playSound(CrapsTable.pickSound(new int[] {
                                170, 171
                            }, new int[] {
                                50, 50
                            }));
                            if(GameScreen3.randomInt(2) == 0)
                                CrapsTable.queueSound(CrapsTable.pickSound(new int[] {
                                    220, 221, 222
                                }, new int[] {
                                    20, 20, 20
                                }));
                            else
                                CrapsTable.playSound(CrapsTable.pendingBets[activeHand]);
                            scheduleMove(1, slotIds[activeHand], CrapsTable.pendingBets[activeHand], 15, 0);
                            game.pendingPayout = 5 * CrapsTable.betAmounts[activeHand] / 2;
                            // Zeroing the bet leaves nothing to settle later; state 3 skips this
                            // hand as a blackjack against a low up card. nextState 0 makes
                            // resolveAction call nextHand.
                            CrapsTable.betAmounts[activeHand] = 0;
                            break;
                        }
                        showPrompt();
                        break;
                    }
                    // After a split the active hand is 1 with a single card, so hand 0 is dealt to
                    // first.
                    if(splitDone)
                    {
                        splitDone = false;
                        activeHand = 0;
                        dealCard(activeHand);
                        break;
                    }
                    // A busted player hand loses its chips to spot 1 at once; a busted dealer just
                    // ends its turn, which leads to settlement.
                    if(handTotals[activeHand] > 21)
                    {
                        // Clearing doubledDown keeps it from carrying into the next split hand,
                        // where showPrompt would otherwise end that hand without a prompt.
                        if(doubledDown)
                            doubledDown = false;
                        if(activeHand != dealerIndex)
                        {
                            CrapsTable.playSound(CrapsTable.pickSound(new int[] {
                                172, 173
                            }, new int[] {
                                50, 50
                            }));
                            // previousTotals holds the total before the last card, so 17 or more
                            // means the player drew on a high total.
                            if(previousTotals[activeHand] >= 17)
                                CrapsTable.queueSound(CrapsTable.pickSound(new int[] {
                                    193, 194, 195
                                }, new int[] {
                                    20, 20, 20
                                }));
                            scheduleMove(slotIds[activeHand], 1, CrapsTable.betAmounts[activeHand], 15, 0);
                            // lastBets records the lost amount before the bet is cleared.
                            CrapsTable.lastBets[activeHand] = CrapsTable.betAmounts[activeHand];
                            CrapsTable.betAmounts[activeHand] = 0;
                            break;
                        }
                        nextHand();
                        break;
                    }
                    // Not bust: showPrompt either prompts again or, for a doubled hand or the
                    // dealer, moves on.
                    showPrompt();
                }
                break;

            // Each call settles one hand. A chip move with nextState 3 brings resolveAction back
            // here with activeHand advanced, until the dealer's index is reached.
            case 3:
                if(!game.isReady())
                    break;
                if(activeHand == dealerIndex)
                {
                    // All player hands are settled, so bets are reset and the round ends in state
                    // 102.
                    GameScreen3.clearInput();
                    game.resetBets();
                    game.state = 102;
                    break;
                }
                // Busted hands already lost their chips in state 2, and a blackjack against a low
                // dealer up card was paid then, so both are skipped.
                if(handTotals[activeHand] > 21 || isBlackjack(activeHand) && !firstCardIsTenOrAce(dealerIndex))
                {
                    activeHand++;
                    game.delay = 10;
                    break;
                }
                // A win is a higher total, a dealer bust, or a blackjack against a dealer without
                // one. A bet of 10 wins 10 (15 with blackjack), and pendingPayout adds the stake
                // back for 20 or 25.
                if(handTotals[activeHand] > handTotals[dealerIndex] || handTotals[dealerIndex] > 21 || isBlackjack(activeHand) && !isBlackjack(dealerIndex))
                {
                    // Blackjack pays 3:2
                    int winnings = isBlackjack(activeHand) ? 3 * CrapsTable.betAmounts[activeHand] / 2 : CrapsTable.betAmounts[activeHand];
                    CrapsTable.pendingBets[activeHand] = winnings;
                    if(isBlackjack(activeHand))
                        CrapsTable.playSound(CrapsTable.pickSound(new int[] {
                            170, 171
                        }, new int[] {
                            50, 50
                        }));
                    else
                        CrapsTable.playSound(CrapsTable.pickSound(new int[] {
                            174, 175
                        }, new int[] {
                            50, 50
                        }));
                    // Half the time an extra line is queued, chosen by comparing previousTotals
                    // with the final total; otherwise playSound gets twice the bet amount.
                    if(activeHand != dealerIndex)
                        if(GameScreen3.randomInt(2) == 0)
                        {
                            if(previousTotals[activeHand] >= 17 && previousTotals[activeHand] != handTotals[activeHand])
                                CrapsTable.queueSound(CrapsTable.pickSound(new int[] {
                                    190, 191, 192
                                }, new int[] {
                                    20, 20, 20
                                }));
                            else
                            if(previousTotals[activeHand] <= 14 && handTotals[activeHand] == previousTotals[activeHand])
                                CrapsTable.queueSound(CrapsTable.pickSound(new int[] {
                                    196, 197, 198
                                }, new int[] {
                                    20, 20, 20
                                }));
                            else
                                CrapsTable.queueSound(CrapsTable.pickSound(new int[] {
                                    220, 221, 222
                                }, new int[] {
                                    20, 20, 20
                                }));
                        } else
                            CrapsTable.playSound(2 * CrapsTable.betAmounts[activeHand]);
                    // nextState 3 makes resolveAction add pendingPayout to the score, advance
                    // activeHand and return to state 3.
                    scheduleMove(1, slotIds[activeHand], winnings, 15, 3);
                    game.pendingPayout = CrapsTable.betAmounts[activeHand] + winnings;
                } else
                if(handTotals[activeHand] == handTotals[dealerIndex] && (!isBlackjack(dealerIndex) || isBlackjack(activeHand) && isBlackjack(dealerIndex)))
                {
                    CrapsTable.playSound(CrapsTable.pickSound(new int[] {
                        178, 179
                    }, new int[] {
                        50, 50
                    }));
                    // The stake travels back to spot 0, and only the stake is paid out.
                    scheduleMove(slotIds[activeHand], 0, CrapsTable.betAmounts[activeHand], 15, 3);
                    game.pendingPayout = CrapsTable.betAmounts[activeHand];
                } else
                {
                    CrapsTable.playSound(CrapsTable.pickSound(new int[] {
                        176, 177
                    }, new int[] {
                        50, 50
                    }));
                    if(activeHand != dealerIndex)
                        if(previousTotals[activeHand] <= 14 && previousTotals[activeHand] == handTotals[activeHand])
                            CrapsTable.queueSound(CrapsTable.pickSound(new int[] {
                                199, 200, 201
                            }, new int[] {
                                20, 20, 20
                            }));
                        else
                            CrapsTable.queueSound(CrapsTable.pickSound(new int[] {
                                202, 203, 204
                            }, new int[] {
                                20, 20, 20
                            }));
                    // lastBets keeps the lost amount before the bet is cleared below.
                    CrapsTable.lastBets[activeHand] = CrapsTable.betAmounts[activeHand];
                    scheduleMove(slotIds[activeHand], 1, CrapsTable.betAmounts[activeHand], 15, 3);
                }
                // A zero bet marks the hand as settled.
                CrapsTable.betAmounts[activeHand] = 0;
                break;

            // Betting phase. Key code 1 adds a chip and key code 2 removes one. Holding a key
            // raises the chip value one tier after each 10 calls, up to maxIndex, and changing
            // direction restarts from baseIndex.
            case 100:
                if(GameScreen3.tryKeyPress(1))
                {
                    if(game.lastDirection != 0)
                    {
                        game.unitIndex = game.baseIndex;
                        game.lastDirection = 0;
                    } else
                    if(--game.stepTimer <= 0)
                    {
                        game.unitIndex = Math.min(game.unitIndex + 1, game.maxIndex);
                        game.stepTimer = 10;
                    }
                    // Chips are added only while the player has score left and the bet is under
                    // maxBetLimit.
                    if(CrapsTable.host.score > 0 && CrapsTable.betAmounts[activeHand] < game.maxBetLimit)
                    {
                        // limit starts as the smaller of the current chip value and the player's
                        // score, then is also capped at the room left under maxBetLimit. The empty
                        // loop walks unitIndex down until that chip value is no larger than limit. It
                        // relies on some lower entry being small enough; otherwise unitIndex would
                        // go below zero.
                        int limit = Math.min(DataArrays.intArrayOne[game.unitIndex], CrapsTable.host.score);
                        // Step down to the largest chip that still fits
                        for(limit = Math.min(limit, game.maxBetLimit - CrapsTable.betAmounts[activeHand]); limit < DataArrays.intArrayOne[game.unitIndex]; game.unitIndex--) { }
                        int chipValue = DataArrays.intArrayOne[game.unitIndex];
                        // The chosen chip is charged to the score, added to the bet, shown as a
                        // new chip and taken off the money display.
                        CrapsTable.host.addScore(-chipValue, true);
                        CrapsTable.betAmounts[activeHand] += chipValue;
                        game.bets.addElement(CrapsTable.createChip(chipValue, game.unitIndex, 0, 2));
                        CrapsTable.addMoney(game.money, -chipValue);
                        game.betBox.showMessage((new StringBuffer()).append(GameScreen3.getString(165)).append(" $").append(GameScreen3.formatNumber(CrapsTable.betAmounts[activeHand])).toString(), 2);
                    }
                } else
                if(GameScreen3.tryKeyPress(2))
                {
                    if(game.lastDirection != 4)
                    {
                        game.unitIndex = game.baseIndex;
                        game.lastDirection = 4;
                    } else
                    if(--game.stepTimer <= 0)
                    {
                        game.unitIndex = Math.min(game.unitIndex + 1, game.maxIndex);
                        game.stepTimer = 10;
                    }
                    // Removal works off the counter's shown amount; the same walk-down caps the
                    // chip at the current bet, and its value goes back to the score.
                    if(playerCounter.values[4] > 0)
                    {
                        int limit = Math.min(DataArrays.intArrayOne[game.unitIndex], CrapsTable.betAmounts[activeHand]);
                        for(; limit < DataArrays.intArrayOne[game.unitIndex]; game.unitIndex--) { }
                        int chipValue = DataArrays.intArrayOne[game.unitIndex];
                        CrapsTable.host.addScore(chipValue, true);
                        CrapsTable.betAmounts[activeHand] -= chipValue;
                        game.bets.addElement(CrapsTable.createChip(DataArrays.intArrayOne[game.unitIndex], game.unitIndex, 2, 0));
                        playerCounter.setMoney(playerCounter.values[4] - chipValue);
                        game.betBox.showMessage((new StringBuffer()).append(GameScreen3.getString(165)).append(" $").append(GameScreen3.formatNumber(CrapsTable.betAmounts[activeHand])).toString(), 2);
                    }
                }
                // Releasing both keys resets the repeat timer and the direction, so the next press
                // starts at baseIndex again.
                if(!GameScreen3.isHeld(1) && !GameScreen3.isHeld(2))
                {
                    game.stepTimer = 10;
                    game.lastDirection = -1;
                }
                // Key code 8 stakes as much as allowed at once: with maxBetLimit 500, a bet of 100
                // and a score of 250, 250 more is staked, for 350.
                if(GameScreen3.consumePress(8))
                {
                    if(CrapsTable.host.score > 0)
                    {
                        game.setBetsLocked(false);
                        int amount = game.maxBetLimit - CrapsTable.betAmounts[activeHand];
                        amount = Math.min(CrapsTable.host.score, amount);
                        CrapsTable.host.addScore(-amount, true);
                        CrapsTable.betAmounts[activeHand] += amount;
                        CrapsTable.setMoney(game.money, CrapsTable.host.score);
                        playerCounter.setMoney(CrapsTable.betAmounts[activeHand]);
                        game.betBox.showMessage((new StringBuffer()).append(GameScreen3.getString(165)).append(" $").append(GameScreen3.formatNumber(CrapsTable.betAmounts[activeHand])).toString(), 2);
                    }
                    break;
                }

                // Key code 4 returns the whole bet to the score.
                if(GameScreen3.consumePress(4))
                {
                    if(CrapsTable.betAmounts[activeHand] > 0)
                    {
                        game.setBetsLocked(false);
                        CrapsTable.host.addScore(CrapsTable.betAmounts[activeHand], true);
                        CrapsTable.betAmounts[activeHand] = 0;
                        CrapsTable.setMoney(game.money, CrapsTable.host.score);
                        playerCounter.setMoney(0);
                        game.betBox.showMessage((new StringBuffer()).append(GameScreen3.getString(165)).append(" $").append(GameScreen3.formatNumber(CrapsTable.betAmounts[activeHand])).toString(), 2);
                    }
                    break;
                }

                // Any other press confirms a non-zero bet. Its amount becomes the next round's
                // default, the counter moves from spot 2 to 3, and the player's first card is
                // dealt before the alternating deal in state 2.
                if(GameScreen3.anyPressed() && CrapsTable.betAmounts[activeHand] > 0)
                {
                    bet = CrapsTable.betAmounts[activeHand];
                    game.setBetsLocked(true);
                    slotIds[activeHand]++;
                    game.placeActor(playerCounter, slotIds[activeHand], 0, 0, false);
                    playerCounter.values[3] = -1;
                    CrapsTable.commitAction();
                    dealCard(0);
                    activeHand = 1;
                    secondBetPlaced = true;
                }
                break;

            default:
                break;
        }
        // Sets bit 2 of GameScreen2.offsetY while there is something to act on: a non-zero bet in
        // betting, a prompt on a player hand, or state 102.
        if(game.state == 100 && CrapsTable.betAmounts[activeHand] > 0 || game.state == 0 && activeHand != dealerIndex || game.state == 102)
            GameScreen2.offsetY |= 2;
    }

    /**
     * Runs after a scheduled chip move and first pays out pendingPayout. nextState 3 settles the
     * next hand and 0 moves to the next hand. With -1 it deals a doubled card, ends the round when
     * the move's source spot was non-zero, or otherwise finishes the current hand.
     */
    public final void resolveAction()
    {
        CrapsTable.host.addScore(game.pendingPayout, false);
        game.pendingPayout = 0;
        if(game.pendingState == 3)
        {
            game.pendingState = -1;
            activeHand++;
            game.state = 3;
        } else
        if(game.pendingState == 0)
        {
            game.pendingState = -1;
            CrapsTable.commitAction();
            nextHand();
        } else
        if(doubledDown)
            dealCard(activeHand);
        else
        if(game.pendingAction != 0)
        {
            GameScreen3.clearInput();
            game.resetBets();
            game.state = 102;
        } else
        {
            finishHand(activeHand);
        }
    }

    /**
     * Chip targets that add to a bet counter rather than to the money: in mode 0 spots 2 to 7, in
     * other modes any spot above 1.
     */
    public static boolean isCounterTarget(int target)
    {
        if(CrapsTable.session.mode == 0)
        {
            if(target >= 2 && target <= 7)
                return true;
        } else
        if(target > 1)
            return true;
        return false;
    }

    /**
     * A natural needs exactly two cards whose raw values sum to 21, so only an ace (11) with a
     * ten-valued card counts; two aces give 22 and do not.
     */
    private boolean isBlackjack(int hand)
    {
        if(hands[hand].size() == 2)
        {
            byte firstCard = ((Actor)hands[hand].elementAt(0)).stats[1];
            byte secondCard = ((Actor)hands[hand].elementAt(1)).stats[1];
            if(cardValue(firstCard) + cardValue(secondCard) == 21)
                return true;
        }
        return false;
    }

    /**
     * Reads the hand's first card, for the dealer the face-up one; 10 or 11 means a dealer
     * blackjack is possible.
     */
    private boolean firstCardIsTenOrAce(int hand)
    {
        int value = cardValue(((Actor)hands[hand].elementAt(0)).stats[1]);
        if(value != 10 && value != 11)
            return false;
        return true;
    }

    /**
     * Charges the opening stake of min(score, bet) up front, so a score of 30 with a previous bet
     * of 50 starts with 30 staked; cancelBet refunds it if betting is abandoned.
     */
    public final void startRound()
    {
        game.resetState();
        handCount = 2;
        handTotals = new byte[handCount];
        previousTotals = new byte[handCount];
        CrapsTable.pendingBets = new int[handCount];
        CrapsTable.lastBets = new int[handCount];
        hands = new Vector[handCount];
        for(int i = 0; i < handCount; i++)
            hands[i] = new Vector();

        holeCard = null;
        CrapsTable.betAmounts = (new int[] {
            Math.min(CrapsTable.host.score, bet), 0
        });
        CrapsTable.host.addScore(-CrapsTable.betAmounts[0], false);
        game.unitIndex = 0;
        game.stepTimer = 10;
        game.lastDirection = -1;
        // Hand 0 bets on spot 2 until confirming the bet moves it to 3; the dealer has no bet
        // spot.
        slotIds = (new int[] {
            2, -1
        });
        CrapsTable.playSound(CrapsTable.pickSound(new int[] {
            183, 184
        }, new int[] {
            50, 50
        }));
        handPositions = (new int[] {
            2, 8
        });
        handOffsets = (new int[] {
            0, 0
        });
        handTargets = (new int[] {
            0, 0
        });
        dealerIndex = 1;
        activeHand = 0;
        game.pendingState = -1;
        doubledDown = false;
        splitDone = false;
        roundOver = false;
        buttonDisabled = new boolean[4];
        // Box coordinates are passed in fixed point (<< 8); wider screens place it above the
        // bottom edge, narrow ones above the HUD sprite.
        if(GameScreen.screenWidth > 128)
            game.betBox = GameScreen2.createTextBox((new StringBuffer()).append(GameScreen3.getString(165)).append(" $").append(GameScreen3.formatNumber(CrapsTable.betAmounts[activeHand])).toString(), GameScreen.screenWidth - 44 << 8, GameScreen.screenHeight - 30 << 8, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8, 1, 3, 0);
        else
            game.betBox = GameScreen2.createTextBox((new StringBuffer()).append(GameScreen3.getString(165)).append(" $").append(GameScreen3.formatNumber(CrapsTable.betAmounts[activeHand])).toString(), GameScreen.screenWidth - 6 << 8, GameScreen.screenHeight - GameScreen3.hudSprites[0].height - 2 << 8, GameScreen.screenWidth / 2 << 8, GameScreen.screenHeight << 8, 1, 40, 0);
        // Last round's counters are removed before the new ones are added to game.bets.
        game.bets.removeElement(playerCounter);
        game.bets.removeElement(dealerCounter);
        playerCounter = CrapsTable.createChip(CrapsTable.betAmounts[0], -1, 2, -1);
        dealerCounter = CrapsTable.createChip(0, -1, 5, -1);
        game.bets.addElement(playerCounter);
        game.bets.addElement(dealerCounter);
        game.state = 100;
    }

    /**
     * startRound has already taken the stake from the score, so it is refunded only while betting
     * is still open (state 100).
     */
    public final void cancelBet()
    {
        if(game.state == 100)
            CrapsTable.host.addScore(CrapsTable.betAmounts[0], false);
    }

    /**
     * Leaves the active hand. From the dealer it starts settlement at hand 0. From a player hand
     * it saves the total and moves on, revealing the hole card if the next hand is the dealer's,
     * or else dealing the next split hand its second card.
     */
    private void nextHand()
    {
        if(activeHand == dealerIndex)
        {
            activeHand = 0;
            roundOver = true;
            game.state = 3;
        } else
        {
            previousTotals[activeHand] = handTotals[activeHand];
            activeHand++;
            if(activeHand == dealerIndex)
            {
                holeCard.reveal();
                game.delay = 10;
                showPrompt();
            } else
            {
                dealCard(activeHand);
            }
        }
    }

    /**
     * Queues a chip move from spot from to spot to, worth amount, and enters state 101. delay goes
     * to game.delay, nextState reaches resolveAction through pendingState, and moveCount restarts
     * at 0 for transferChips to count.
     */
    public final void scheduleMove(int from, int to, int amount, int delay, int nextState)
    {
        GameScreen3.clearInput();
        game.pendingAction = from;
        game.pendingFirst = to;
        game.pendingSecond = amount;
        game.delay = delay;
        game.pendingState = nextState;
        game.state = 101;
        game.moveCount = 0;
    }

    /**
     * Puts the table in state 0 for the active hand. A doubled hand skips the prompt and moves on.
     * A player hand gets a suggested action (stand on 17 or more, otherwise hit), and its double
     * and split options are updated.
     */
    private void showPrompt()
    {
        GameScreen3.clearInput();
        if(doubledDown)
        {
            doubledDown = false;
            nextHand();
            return;
        }
        if(activeHand != dealerIndex)
        {
            if(handTotals[activeHand] >= 17)
                cursor = 0;
            else
                cursor = 1;
            buttonDisabled[2] = !canSplit();
            // Splitting also needs a pair of equal-valued cards
            buttonDisabled[3] = !(canSplit() && cardValue(((Actor)hands[activeHand].elementAt(0)).stats[1]) == cardValue(((Actor)hands[activeHand].elementAt(1)).stats[1]));
            game.betBox.showMessage(labels[cursor], 1);
            CrapsTable.playSound(CrapsTable.pickSound(new int[] {
                180, 181
            }, new int[] {
                50, 50
            }));
        }
        game.state = 0;
    }

    /**
     * Doubling and splitting need an unsplit round (two hands), exactly two cards, and enough
     * score to match the bet.
     */
    private boolean canSplit()
    {
        if(handCount == 2 && hands[activeHand].size() == 2 && CrapsTable.host.score >= CrapsTable.betAmounts[activeHand])
            return true;
        else
            return false;
    }

    /**
     * Draws the next card, creates it at spot 9 and sends it to the hand's spot at
     * handOffsets[hand], then enters state 1 with delay 5. Squeezing example with maxSpread 80 and
     * a step of 11: a seventh card gives 8 * 11 = 88 > 80, so the step becomes 80 / 8 = 10, the
     * cards are relaid at offsets 0 to 60, and the next offset becomes 70.
     */
    private void dealCard(int hand)
    {
        if(deckPos >= deck.length)
        {
            shuffleDeck();
            deckPos = 0;
        }
        byte cardId = deck[deckPos++];
        int spot = handPositions[hand];
        Actor card = Actor.create(2, game.spotOffsets[18], game.spotOffsets[19]);
        card.setSprite(24);
        card.setX(card.x);
        card.setY(card.y);
        card.sprite.setSequence(52, 1);
        card.stats[1] = cardId;
        card.stats[2] = (byte)hand;
        // The dealer's second card stays face down
        if(hand == dealerIndex && hands[hand].size() == 1)
            holeCard = card;
        else
            card.flags[2] = true;
        game.bets.addElement(card);
        hands[hand].addElement(card);
        int step = cardSpacing / 2;
        // Squeeze the hand when it would grow wider than allowed
        if((hands[hand].size() + 1) * step > maxSpread)
        {
            step = maxSpread / (hands[hand].size() + 1);
            handOffsets[hand] = 0;
            for(int l = 0; l < hands[hand].size(); l++)
            {
                ((Actor)hands[hand].elementAt(l)).setX(game.spotOffsets[2 * handPositions[hand]] + handOffsets[hand] << 8);
                if(l < hands[hand].size() - 1)
                    handOffsets[hand] += step;
            }

        }
        game.placeActor(card, spot, handOffsets[hand], 0, true);
        // handOffsets[hand] always points at where the next card of this hand will go.
        handOffsets[hand] += step;
        game.state = 1;
        game.delay = 5;
    }

    // Two 52-card decks in random order
    private void shuffleDeck()
    {
        // Draws without replacement from a pool of 104 ids, so each of 0..51 appears exactly
        // twice.
        Vector remaining = new Vector();
        for(int i = 0; i < 104; i++)
            remaining.addElement(new Integer(i % 52));

        deck = new byte[104];
        for(int j = 0; j < 104; j++)
        {
            int pick = GameScreen3.randomInt(remaining.size());
            int card = ((Integer)remaining.elementAt(pick)).intValue();
            remaining.removeElementAt(pick);
            deck[j] = (byte)card;
        }

    }

    /**
     * Frees the card sprite slot loaded in setupTable and drops both counters.
     */
    public final void releaseSprites()
    {
        GameScreen2.sprites[24].dispose();
        GameScreen2.sprites[24] = null;
        deckSprites = null;
        playerCounter = null;
        dealerCounter = null;
    }

    /**
     * The total is recalculated and the current card offset is saved for the total label before
     * state 2 judges the hand.
     */
    public final void finishHand(int hand)
    {
        recalcTotal(hand);
        handTargets[hand] = handOffsets[hand];
        game.state = 2;
    }

    /**
     * Handles a chip reaching its target, where values[2] is the source spot, values[3] the target
     * and values[4] the amount. It works on CrapsTable.session, then marks the chip with target -1
     * and removes it from session.bets.
     */
    public static void transferChips(Actor chip)
    {
        if(chip.values[3] == 0)
        {
            // Target 0 adds the amount to the player's money, capped at 0xf4240.
            if(CrapsTable.getMoney(CrapsTable.session.money) < 0xf4240 - chip.values[4])
                CrapsTable.addMoney(CrapsTable.session.money, chip.values[4]);
            else
                CrapsTable.setMoney(CrapsTable.session.money, 0xf4240);
        } else
        if(CrapsTable.session.mode == 0 && isCounterTarget(chip.values[3]))
        {
            // Target 5 feeds dealerCounter; other counter targets feed playerCounter.
            if(chip.values[3] == 5)
                dealerCounter.setMoney(dealerCounter.values[4] + chip.values[4]);
            else
                playerCounter.setMoney(playerCounter.values[4] + chip.values[4]);
        } else
        if(CrapsTable.session.mode == 1 || CrapsTable.session.mode == 2)
        {
            // A flagged chip carries a whole bet between stacks indexed by spot - 2: a move from
            // spot 4 to spot 6 shifts betAmounts[2] to betAmounts[4].
            if(chip.flags[2])
            {
                chip.flags[2] = false;
                int fromIndex = chip.values[2] - 2;
                int toIndex = chip.values[3] - 2;
                CrapsTable.betAmounts[toIndex] = CrapsTable.betAmounts[fromIndex];
                CrapsTable.betAmounts[fromIndex] = 0;
                chip.setMoney(chip.values[4]);
                CrapsTable.session.betMap.put(new Integer(toIndex), chip);
                CrapsTable.session.delay = 10;
                CrapsTable.session.state = 2;
            } else
            // A stack emptied while the chip flew is gone; the chip's money is already back.
            if(chip.values[3] != 1 && CrapsTable.session.betMap.get(new Integer(chip.values[3] - 2)) != null)
            {
                int index = chip.values[3] - 2;
                Actor stack = (Actor)CrapsTable.session.betMap.get(new Integer(index));
                int total = stack.values[4] + chip.values[4];
                // While betting, a stack never shows more than the recorded bet for its index.
                if(CrapsTable.session.state == 100 && CrapsTable.betAmounts[index] < total)
                    total = CrapsTable.betAmounts[index];
                stack.setMoney(total);
            }
        }
        // In state 101 each arriving chip lowers the move count by one, and menuActive clears when
        // it reaches zero.
        if(CrapsTable.session.state == 101)
        {
            CrapsTable.session.moveCount--;
            if(CrapsTable.session.menuActive && CrapsTable.session.moveCount == 0)
                CrapsTable.session.menuActive = false;
        }
        chip.values[3] = -1;
        CrapsTable.session.bets.removeElement(chip);
    }

    // Returns how many aces still count as 11
    private int recalcTotal(int hand)
    {
        // Example: A then 6 gives 17 with one soft ace, returning 1. Adding a 9 makes 26, so one
        // ace drops to give 16, returning 0. A, A gives 22, which drops to 12 with one ace still
        // soft.
        int softAces = 0;
        previousTotals[hand] = handTotals[hand];
        handTotals[hand] = 0;
        for(int k = 0; k < hands[hand].size(); k++)
        {
            byte card = ((Actor)hands[hand].elementAt(k)).stats[1];
            int value = cardValue(card);
            if(value == 11)
                softAces++;
            handTotals[hand] += value;
            // Checked after every card rather than once at the end, so only the aces needed are
            // demoted and the returned count stays exact.
            while(handTotals[hand] > 21 && softAces > 0)
            {
                handTotals[hand] -= 10;
                softAces--;
            }
        }

        return softAces;
    }

    /**
     * Maps a card id to its value by id % 13: 0 to 7 give 2 to 9, 8 to 11 give 10, and 12 is the
     * ace at 11. Example: id 21 gives 8, worth 10; id 38 gives 12, worth 11.
     */
    private static int cardValue(int card)
    {
        if(card % 13 == 12)
            return 11;
        else
            if(card % 13 >= 8)
                return 10;
            else
                return card % 13 + 2;
    }

    /**
     * Draws deck frames at the dealer (spot 8) and player (spot 2) card spots, two side pieces at
     * the screen edges, then the game's actors, a marker under the active split hand, the bet box
     * with its arrows, and each hand's total.
     */
    public final void paint(Graphics g, int offX, int offY)
    {
        deckSprites[1].draw(g, game.spotOffsets[16] + offX, game.spotOffsets[17] + offY, 3);
        deckSprites[1].draw(g, game.spotOffsets[4] + offX, game.spotOffsets[5] + offY, 3);
        deckSprites[0].draw(g, -deckSprites[0].width / 4 + offX, (game.spotOffsets[17] - deckSprites[1].height / 2 + 50) + offY, 6);
        deckSprites[2].draw(g, GameScreen.screenWidth + deckSprites[2].width / 4 + offX, (game.spotOffsets[17] - deckSprites[1].height / 2 + 50) + offY, 10);
        game.paint(g, offX, offY);
        // The marker appears only after a split, while a player hand waits for a choice, 12 pixels
        // below that hand's spot.
        if(handCount > 2 && activeHand != dealerIndex && game.state == 0)
            game.handMarker.drawAt(g, offX + game.spotOffsets[2 * handPositions[activeHand]], offY + (game.spotOffsets[2 * handPositions[activeHand] + 1] + 12));
        // The bet box shows only in GameScreen3 state 100 with panel flag 1 clear and no host
        // message, and only while betting or prompting a player hand.
        if(GameScreen3.state == 100 && !CrapsTable.panel.flags[1] && CrapsTable.host.message == null)
        {
            if(game.state == 100 || game.state == 0 && activeHand != dealerIndex)
            {
                game.betBox.paint(g, 0, 0);
                int boxWidth = game.betBox.boxSize[0];
                int boxHeight = game.betBox.boxSize[1];
                int boxLeft;
                int boxTop;
                // boxX and boxY are fixed point (>> 8); they are taken as the box center on wide
                // screens and as its bottom-right corner on narrow ones.
                if(GameScreen.screenWidth > 128)
                {
                    boxLeft = (game.betBox.boxX >> 8) - boxWidth / 2;
                    boxTop = (game.betBox.boxY >> 8) - boxHeight / 2;
                } else
                {
                    boxLeft = (game.betBox.boxX >> 8) - boxWidth;
                    boxTop = (game.betBox.boxY >> 8) - boxHeight;
                }
                // The arrows shift outward by one pixel while textOffset is above 2.
                int pulse = game.textOffset > 2 ? 1 : 0;
                // buttonSprites[2] left of the box and [3] right of it show during the prompt; in
                // betting they show only when key codes 4 and 8 would act, that is, when the bet
                // can be cleared or raised.
                if(game.state != 100 || CrapsTable.betAmounts[activeHand] > 0)
                    GameScreen3.buttonSprites[2].draw(g, (boxLeft - 2) - pulse, boxTop + boxHeight / 2, 10);
                if(game.state != 100 || CrapsTable.betAmounts[activeHand] < game.maxBetLimit && CrapsTable.host.score > 0)
                    GameScreen3.buttonSprites[3].draw(g, boxLeft + boxWidth + 2 + pulse, boxTop + boxHeight / 2, 6);
                // In betting, buttonSprites[0] above the box and [1] below it show when a chip can
                // be added or removed.
                if(game.state == 100)
                {
                    if(CrapsTable.betAmounts[activeHand] < game.maxBetLimit && CrapsTable.host.score > 0)
                        GameScreen3.buttonSprites[0].draw(g, boxLeft + boxWidth / 2, (boxTop - 2) - pulse, 33);
                    if(CrapsTable.betAmounts[activeHand] > 0)
                        GameScreen3.buttonSprites[1].draw(g, boxLeft + boxWidth / 2, boxTop + boxHeight + 2 + pulse, 17);
                }
            }
        }
        for(int hand = 0; hand < handCount; hand++)
        {
            // The dealer's total stays hidden until the hole card is shown
            if(hand == dealerIndex && (holeCard == null || !holeCard.flags[3]))
                continue;
            // Player totals of 0 are not drawn; the dealer's total is drawn once revealed. Wide
            // screens place it handTargets past the spot, beside the cards, and narrow screens
            // cardSpacing - 3 (19) pixels left of the spot.
            if(hand == dealerIndex || handTotals[hand] != 0)
            {
                int totalX = 0;
                int totalY = 0;
                if(GameScreen.screenWidth > 128)
                {
                    int spot = handPositions[hand];
                    totalX = game.spotOffsets[spot << 1] + handTargets[hand];
                    totalY = game.spotOffsets[(spot << 1) + 1];
                } else
                {
                    int spot = handPositions[hand];
                    totalX = game.spotOffsets[spot << 1] - (cardSpacing - 3);
                    totalY = game.spotOffsets[(spot << 1) + 1];
                }
                GameScreen2.drawPanel(g, totalX + offX, totalY + offY, -1, -1, new String[] {
                    (new StringBuffer()).append("").append(handTotals[hand]).toString()
                }, 1, 0, 3, -1, true, -1);
            }
        }

    }


}

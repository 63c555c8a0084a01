/*
 * GameCanvas implements it; nothing calls through it, so it declares nothing.
 */
public interface GameListener {
}

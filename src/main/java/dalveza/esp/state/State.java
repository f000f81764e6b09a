package dalveza.esp.state;

/**
 * State enumeration. Can be set to one of these states at any given time.
 * See StateManager for more info.
 */
public enum State
{
    // Enum values
    Starting("starting"), Started("started"), Standby("standby"), Stopping("stopping"), Stopped("stopped");

    // String values for enum values
    private String stateString;

    /**
     * Returns a given state.
     * 
     * @param stateString - A valid state string (See definitions above).
     * @return State, or null if the string matches no state.
     */
    public static State getState(String stateString)
    {
        // Matches the lowercase string exactly, so "Started" or null yields null.
        State retVal = null;
        for (State state : State.values())
        {
            if(state.stateString.equals(stateString))
            {
                retVal = state;
                break;
            }
        }
        return retVal;
    }

    private State(String s)
    {
        stateString = s;
    }

    @Override
    public String toString()
    {
        // StateManager stores and compares these strings, so changing one breaks matching with
        // saved preferences and server replies.
        return stateString;
    }
}

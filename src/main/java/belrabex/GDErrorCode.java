package belrabex;

/**
 * Result of sending data through a gateway device session.
 */
public enum GDErrorCode
{
    NoError,
    WrongSessionID
}

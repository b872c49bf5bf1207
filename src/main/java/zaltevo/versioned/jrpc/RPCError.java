package zaltevo.versioned.jrpc;

/**
 *  Thrown when a remote procedure call fails
 *
 */

public class RPCError extends Exception
{
}

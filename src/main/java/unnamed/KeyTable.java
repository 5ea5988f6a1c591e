package unnamed;

/** The key table type that MediaUtil hands around; nothing reads a member of it. */
public class KeyTable
{
}

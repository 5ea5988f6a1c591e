package unnamed;

interface GameConstants
{
}

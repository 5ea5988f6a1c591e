package unnamed;

interface ResourceConstants
{
}

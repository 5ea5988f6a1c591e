package unnamed;

interface TextConstants
{
}

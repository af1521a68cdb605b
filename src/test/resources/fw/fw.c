int counter = 5;
int buffer[16];
const int table[4] = { 1, 2, 3, 4 };

void Reset_Handler(void)
{
	for (;;)
		buffer[counter & 15] += table[counter++ & 3];
}

__attribute__((section(".isr_vector")))
void (*const vectors[])(void) = { (void (*)(void))0x20005000, Reset_Handler };
